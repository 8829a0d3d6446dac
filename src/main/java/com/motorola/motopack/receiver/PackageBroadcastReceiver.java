/*
 * Reacts to package broadcasts. Every broadcast refreshes the app-list observers, and an added
 * package also starts a background task. That task clears the market_handoff flag on catalog rows
 * whose free or paid package matches, then records an install page view. The package name is taken
 * from the intent data and handed to the task through a field.
 */
package com.motorola.motopack.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.motorola.motopack.provider.AppProvider;

public class PackageBroadcastReceiver extends BroadcastReceiver {

	private String mPackageName;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The scheme-specific part of a package URI is the bare package name.
		mPackageName = intent.getData().getSchemeSpecificPart();

		context.getContentResolver().notifyChange(AppProvider.APPS_URI, null);

		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			new DBUpdateTask().execute(context);
		}
	}

	private class DBUpdateTask extends AsyncTask<Context, Void, Void> {
		private String mPackageName;

		@Override
		protected void onPreExecute() {
			// Copied on the main thread before doInBackground runs, so the task holds its own
			// value.
			mPackageName = PackageBroadcastReceiver.this.mPackageName;
		}

		@Override
		protected Void doInBackground(Context... params) {
			ContentResolver cr = params[0].getContentResolver();

			Cursor apps = cr.query(AppProvider.APPS_URI, null, "paid_package = ? OR free_package = ?", new String[] { mPackageName, mPackageName }, null);
			// Only the first matching row's flag is checked, but the update clears it on every row
			// matching either package column. The page view is tracked only when that flag was
			// positive.
			if (apps.moveToFirst() && apps.getInt(apps.getColumnIndex("market_handoff")) > 0) {
				ContentValues values = new ContentValues();
				values.put("market_handoff", 0);
				cr.update(AppProvider.APPS_URI, values, "paid_package = ? OR free_package = ?", new String[] { mPackageName, mPackageName });
				GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();
				analytics.start("UA-XXXXXXXX-X", params[0]);
				// The tracked path ends in the installed package name.
				analytics.trackPageView("/motopack/appinstall/" + mPackageName);
				analytics.dispatch();
				analytics.stop();
			}

			apps.close();
			return null;
		}
	}
}
