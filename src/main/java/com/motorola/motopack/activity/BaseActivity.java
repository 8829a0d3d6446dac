/*
 * Common base for the app's screens. Each screen starts an analytics tracker and registers two
 * content observers, one on the provider's network URI and one on its update URI. When either
 * changes, the observer shows a dialog on the UI thread. The observers are unregistered and the
 * tracker is stopped in onDestroy. The dialog in use is kept in the shared mDialog field, so the
 * info, network and update dialogs replace one another. Action-bar handlers show an about dialog
 * with the version, post a share feed dialog, or open a link.
 */
package com.motorola.motopack.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.motorola.motopack.R;
import com.motorola.motopack.provider.AppProvider;
import com.motorola.motopack.widget.AlertDialog;

public abstract class BaseActivity extends Activity {
	/**
	 * Both observers are kept in fields so that onDestroy unregisters the same instances that
	 * onCreate registered.
	 */
	private ContentObserver mUpdateObserver, mNetworkObserver;
	protected AlertDialog mDialog;
	protected GoogleAnalyticsTracker mAnalytics;
	/**
	 * Only set to true in this class, so the no-connection dialog appears at most once per
	 * activity instance unless a subclass clears the flag.
	 */
	protected boolean mNetworkDialogShown = false;
	protected Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	/**
	 * Read before replacing or dismissing mDialog; when it is true, the current dialog is
	 * dismissed first.
	 */
	public boolean mDialogShown = false;

	public void onActionbarHomeClick(View v) {

	}

	public void onActionbarInfoClick(View v) {
		String ver;
		try {
			// If the package lookup fails, the version becomes empty and the first line reads just
			// the app name followed by " v".
			ver = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ver = "";
		}
		// Uses HTML line breaks because the text is rendered with Html.fromHtml. The stored "info"
		// string is appended after a blank line.
		String text = getResources().getString(R.string.app_name) + " v"
				+ ver + "<br>\n<br>\n";
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("info", MODE_PRIVATE);
		String extra = prefs.getString("info", "");
		text += extra;
		if (!TextUtils.isEmpty(text)) {
			// The open dialog is dismissed before mDialog is overwritten, since afterwards no
			// reference to it remains.
			if (mDialogShown) {
				mDialog.dismiss();
			}
			mDialog = new AlertDialog(this, null);
			TextView textView = (TextView) mDialog
					.findViewById(R.id.text_container);
			// The text is set to 7 points, in TypedValue's point unit.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
			mDialog.setText(Html.fromHtml(text));
			mDialog.addButton(R.string.ok, R.string.ok);
			mDialog.show(this);
		}
	}

	@Override
	public void onBackPressed() {
		if (mDialogShown) {
			mDialog.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAnalytics = GoogleAnalyticsTracker.getInstance();
		mAnalytics.start("YOUR_ANALYTICS_ACCOUNT_ID", getApplicationContext());

		// With a null Handler, onChange is delivered off the main thread, so the dialog work is
		// posted with runOnUiThread.
		mNetworkObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!mNetworkDialogShown) {
							mDialog = new AlertDialog(BaseActivity.this,
									null);
							mDialog.setText(R.string.no_connection);
							mDialog.addButton(R.string.ok, R.string.ok);
							mDialog.show(BaseActivity.this);
							mNetworkDialogShown = true;
						}
					}
				});
				super.onChange(selfChange);
			}
		};
		// Passing true for the descendants flag means changes to URIs below NETWORK_URI also fire
		// the observer.
		getContentResolver().registerContentObserver(AppProvider.NETWORK_URI,
				true, mNetworkObserver);

		mUpdateObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Unlike the network dialog, this one has no guard and appears on every
						// change notification.
						mDialog = new AlertDialog(BaseActivity.this, null);
						mDialog.setText(R.string.new_content);
						mDialog.addButton(R.string.ok, R.string.ok);
						mDialog.show(BaseActivity.this);
						NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						// Clears notification id 1, the same id cleared when the screen is
						// created.
						nm.cancel(1);
					}
				});
				super.onChange(selfChange);
			}
		};
		getContentResolver().registerContentObserver(AppProvider.UPDATE_URI,
				true, mUpdateObserver);

		// Opening any screen dismisses pending notification 1.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This is unregistered here to match the registration in onCreate.
		getContentResolver().unregisterContentObserver(mNetworkObserver);
		getContentResolver().unregisterContentObserver(mUpdateObserver);
		mAnalytics.stop();
	}

	/**
	 * Builds a feed dialog with a link, name, picture and description. All four listener callbacks
	 * are empty, so the outcome of the post is ignored.
	 */
	private void facebookDialog() {
		Bundle params = new Bundle();
		params.putString("link", "http://short.example/appfeed");
		params.putString("name",
				getResources().getString(R.string.app_full_name));
		params.putString(
				"picture",
				"https://fbcdn-photos-a.akamaihd.net/photos-ak-snc1/v43/62/YOUR_FACEBOOK_APP_ID/app_1_YOUR_FACEBOOK_APP_ID_691.gif");
		params.putString(
				"description",
				getResources().getString(R.string.app_name)
						+ " makes it simple to find and download top apps that help you do more—and have more fun—with your tablet. Get it now!");
		mFacebook.dialog(BaseActivity.this, "feed", params,
				new DialogListener() {

					@Override
					public void onFacebookError(FacebookError e) {
					}

					@Override
					public void onError(DialogError e) {
					}

					@Override
					public void onComplete(Bundle values) {
					}

					@Override
					public void onCancel() {
					}
				});
	}

	public void onFacebookClick(View v) {
		// With no valid session, authorization runs first and the feed dialog opens only from
		// onComplete. Errors and cancellation do nothing.
		if (!mFacebook.isSessionValid()) {
			mFacebook.authorize(BaseActivity.this, new DialogListener() {

				@Override
				public void onFacebookError(FacebookError e) {
				}

				@Override
				public void onError(DialogError e) {
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onComplete(Bundle values) {
					facebookDialog();
				}
			});
		} else {
			facebookDialog();
		}
	}

	public void onTwitterClick(View v) {
		// The target is read from the twitter_link string resource and handed to any app that
		// handles ACTION_VIEW for it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(getResources().getString(R.string.twitter_link))));
	}
}
