/*
 * Shows a splash screen and then takes one of two paths, both posted as Runnables to one Handler.
 * On a device whose manufacturer is not "motorola" it shows an alert and closes. Otherwise, after
 * a two-second delay, it opens the home or terms screen depending on the stored "termsAgreed"
 * flag. Because both paths are queued on mHandler, onDestroy and onBackPressed can cancel them
 * before they run.
 */
package com.motorola.motopack.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.motorola.motopack.R;
import com.motorola.motopack.widget.AlertDialog;

public class SplashActivity extends BaseActivity {

	/**
	 * Delay in milliseconds before mTimeoutRunnable opens the next screen.
	 */
	private final int SPLASH_TIMEOUT = 2000;

	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Check for Motorola phone
		if (!Build.MANUFACTURER.toLowerCase().equals("motorola"))
			mHandler.post(mAlertRunnable);
		else
			// Redirect to proper activity
			mHandler.postDelayed(mTimeoutRunnable, SPLASH_TIMEOUT);
	}

	/**
	 * The alert is posted, not shown directly, so it runs on the main looper after onCreate has
	 * returned.
	 */
	private Runnable mAlertRunnable = new Runnable() {
		public void run() {
			showAlert();
		}
	};

	private void showAlert() {
		mDialog = new AlertDialog(this, null);
		mDialog.setText(R.string.model_mismatch);
		mDialog.addButton(R.string.ok, R.string.ok);
		mDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pressing OK ends the splash, so this device never reaches any later screen.
				finish();
			}
		});
		mDialog.show(this);
	}

	private Runnable mTimeoutRunnable = new Runnable() {
		public void run() {
			// The preference is false when missing, so a first launch goes to TermsActivity.
			boolean termsAgreed = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("termsAgreed", false);
			startActivity(new Intent(SplashActivity.this, (termsAgreed) ? HomeActivity.class : TermsActivity.class)
					.putExtra("firstRun", true));
			// Finishing removes the splash from the back stack, so Back on the next screen does
			// not return here.
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A timeout still pending must not open the next screen from a destroyed splash
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		mHandler.removeCallbacks(mTimeoutRunnable);
		finish();
	}
}
