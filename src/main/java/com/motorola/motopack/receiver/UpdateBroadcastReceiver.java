/*
 * Runs a catalog update check on the provider whenever a broadcast arrives, but only once the user
 * has agreed to the terms. On boot it also registers the repeating alarm again, because alarms do
 * not survive a reboot. The check is a query on UPDATE_URI, made on a background thread.
 */
package com.motorola.motopack.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.motorola.motopack.App;
import com.motorola.motopack.provider.AppProvider;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// termsAgreed defaults to false, so every broadcast is ignored until it is stored as true.
		if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("termsAgreed", false)){
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				// reactivate the alarm
				ScheduleAlarm(context);
			}
			new DBUpdateTask().execute(context);
		}
	}

	/**
	 * Schedules a repeating broadcast to this receiver every four hours. Does not check for updates itself.
	 */
	public static void ScheduleAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context
		.getSystemService(Context.ALARM_SERVICE);
		Intent update = new Intent(context,
				UpdateBroadcastReceiver.class);
		// The same target, request code and FLAG_UPDATE_CURRENT yield one matching PendingIntent,
		// so repeat calls replace the alarm rather than adding another.
		PendingIntent recurringUpdate = PendingIntent.getBroadcast(
				context, 0, update,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The trigger time is absolute time since boot, so the first broadcast comes once uptime
		// reaches App.UPDATE_INTERVAL, or right away if it already has; ELAPSED_REALTIME does not
		// wake the device.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				App.UPDATE_INTERVAL,
				App.UPDATE_INTERVAL,
				recurringUpdate);
	}

	private class DBUpdateTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Context... params) {
			// Check for updates
			ContentResolver cr = params[0].getContentResolver();
			// The result is discarded; the query is made only for the provider's side effects.
			cr.query(AppProvider.UPDATE_URI, null, null, null, null);
			return null;
		}
	}
}
