/*
 * Checks the start-up path: the launcher entry, the splash screen's delay and maker check, and the
 * terms screen's agree, disagree and already-agreed states. Agreement is held as the "termsAgreed"
 * boolean in the "settings" preferences. Most tests tie it to whether an update alarm aimed at
 * UpdateBroadcastReceiver is scheduled. Main-looper time only moves when a test idles it with
 * ShadowLooper, so delayed starts happen only once a test idles past them.
 */
package com.motorola.motopack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.imageloader.ImageLoader;
import com.motorola.motopack.activity.HomeActivity;
import com.motorola.motopack.activity.SplashActivity;
import com.motorola.motopack.activity.TermsActivity;
import com.motorola.motopack.receiver.UpdateBroadcastReceiver;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTest {

	/**
	 * Looks only at the next scheduled alarm and compares the receiver class its PendingIntent
	 * targets. If an alarm for another receiver comes first, this reports false.
	 */
	private boolean alarmScheduled() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		return alarm != null && UpdateBroadcastReceiver.class.getName().equals(
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	private void agreeToTerms() {
		// Writes the same preference that agreeing on the terms screen sets, so a test can skip
		// that screen. commit() finishes the write before the next step reads it.
		app.getSharedPreferences("settings", 0).edit().putBoolean("termsAgreed", true).commit();
	}

	@Test
	public void launcherOpensSplashAndAppSchedulesAlarmOnlyOnceAgreed() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		// The application must already have set up the image loader and its "images" cache folder
		// before any activity starts.
		assertNotNull(ImageLoader.get(app));
		assertTrue(new File(app.getCacheDir(), "images").isDirectory());
		assertFalse(alarmScheduled());

		agreeToTerms();
		// Running the application's onCreate() again with agreement stored repeats start-up, and
		// the alarm must appear only on this run.
		app.onCreate();
		assertTrue(alarmScheduled());
	}

	@Test
	public void otherMakerGetsMismatchDialogAndOkCloses() {
		ShadowBuild.setManufacturer("OtherMaker");
		SplashActivity splash = start(SplashActivity.class, null);
		ShadowLooper.idleMainLooper();
		assertTrue(texts(splash.getWindow().getDecorView()).contains(app.getString(R.string.model_mismatch)));
		// The OK button is looked up by the string resource ID, which serves as its view ID.
		splash.getWindow().getDecorView().findViewById(R.string.ok).performClick();
		assertTrue(splash.isFinishing());
		// Idling 3 seconds, past the 2-second splash delay, shows that closing the dialog also
		// stopped the timed hand-off.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void splashOpensTermsOnFirstRunAndHomeOnceAgreed() {
		SplashActivity splash = start(SplashActivity.class, null);
		// 1900 ms and then 100 ms more bracket the delay: nothing may start before 2000 ms, and
		// the next screen must have started at 2000 ms.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		agreeToTerms();
		splash = start(SplashActivity.class, null);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("firstRun", false));
	}

	@Test
	public void backDuringSplashLeaves() {
		SplashActivity splash = start(SplashActivity.class, null);
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void agreeStoresTracksSchedulesAndOpensHome() {
		TermsActivity terms = start(TermsActivity.class, null);
		// Before agreement, OK is hidden and agree and disagree are offered. After agreement,
		// further down, it is the other way round.
		assertEquals(View.GONE, terms.findViewById(R.id.ok).getVisibility());
		terms.findViewById(R.id.agree).performClick();

		assertTrue(app.getSharedPreferences("settings", 0).getBoolean("termsAgreed", false));
		// The stub tracker's log is the only place the page view shows, and the install view must
		// be the first entry under that tag.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg.endsWith("/motopack/install"));
		assertTrue(alarmScheduled());
		Intent next = shadowOf(terms).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("firstRun", false));
		assertTrue(terms.isFinishing());
	}

	@Test
	public void disagreeClosesAndAgreedUserSeesOnlyOk() {
		TermsActivity terms = start(TermsActivity.class, null);
		terms.findViewById(R.id.disagree).performClick();
		assertTrue(terms.isFinishing());
		assertNull(shadowOf(terms).getNextStartedActivity());
		assertFalse(app.getSharedPreferences("settings", 0).getBoolean("termsAgreed", false));

		agreeToTerms();
		terms = start(TermsActivity.class, null);
		assertEquals(View.VISIBLE, terms.findViewById(R.id.ok).getVisibility());
		assertEquals(View.GONE, terms.findViewById(R.id.agree).getVisibility());
		assertEquals(View.GONE, terms.findViewById(R.id.disagree).getVisibility());
	}
}
