/*
 * Shows the terms in one of two modes, chosen by the "termsAgreed" preference. Once the terms are
 * agreed, only an OK button shows; before that, agree and disagree buttons show. Agreeing stores
 * the flag, sends an analytics page view, schedules the update alarm and opens HomeActivity. Every
 * click finishes this screen, so disagreeing simply closes it.
 */
package com.motorola.motopack.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.motorola.motopack.R;
import com.motorola.motopack.receiver.UpdateBroadcastReceiver;

public class TermsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		boolean termsAgreed = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("termsAgreed", false);
		// The ok button is visible exactly when the terms are agreed; agree and disagree take the
		// opposite state.
		findViewById(R.id.ok).setVisibility((termsAgreed) ? View.VISIBLE : View.GONE);
		findViewById(R.id.agree).setVisibility((!termsAgreed) ? View.VISIBLE : View.GONE);
		findViewById(R.id.disagree).setVisibility((termsAgreed) ? View.GONE : View.VISIBLE);

		// Customize Action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);

		// All action bar buttons are hidden, so this screen offers no navigation except its own
		// buttons.
		getActionBar().getCustomView().findViewById(R.id.actionbar_view).setVisibility(View.INVISIBLE);
		getActionBar().getCustomView().findViewById(R.id.actionbar_cat).setVisibility(View.INVISIBLE);
		getActionBar().getCustomView().findViewById(R.id.actionbar_home).setVisibility(View.INVISIBLE);
		getActionBar().getCustomView().findViewById(R.id.actionbar_info).setVisibility(View.INVISIBLE);
	}

	/**
	 * Any view other than agree, such as ok or disagree, only reaches the finish call below.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.agree) {
			SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
			editor.putBoolean("termsAgreed", true);
			// commit writes synchronously, so the flag is stored before HomeActivity starts and
			// before the next launch of SplashActivity reads it.
			editor.commit();

			// Analytics
			mAnalytics.trackPageView("/motopack/install");
			mAnalytics.dispatch();

			// Scheduling an Alarm for checking for updates
			UpdateBroadcastReceiver.ScheduleAlarm(this);

			startActivity(new Intent(this, HomeActivity.class).putExtra("firstRun", true));
		}
		finish();
	}

}
