/*
 * Stand-in for the Facebook SDK's Facebook class, a sign-in service that is not rebuilt and that no
 * registry serves: authorize() opens a local session at once, dialog() completes at once, and
 * nothing is sent.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken = null;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public void authorize(Activity activity, DialogListener listener) {
		mAccessToken = "local-session-" + mAppId;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public void dialog(Context context, String action, Bundle parameters,
			DialogListener listener) {
		// The SDK logs no such line. ShareTest counts these lines to see that the feed dialog was
		// requested.
		Log.i("Facebook", action + " dialog: " + parameters.getString("name"));
		listener.onComplete(new Bundle());
	}
}
