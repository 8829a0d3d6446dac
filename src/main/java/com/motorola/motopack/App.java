/*
 * Sets up the application-wide state when the process starts: one shared image loader, built over
 * an image cache, which the app hands out through getSystemService under a fixed service name. The
 * periodic update alarm is scheduled at startup only once the stored "termsAgreed" setting is
 * true.
 */
package com.motorola.motopack;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.imageloader.BitmapContentHandler;
import com.google.android.imageloader.ImageLoader;
import com.motorola.motopack.provider.ImageCache;
import com.motorola.motopack.receiver.UpdateBroadcastReceiver;

import java.net.ContentHandler;

public class App extends Application {

	/**
	 * 4 * 60 * 60 * 1000 = 14,400,000 milliseconds, which is four hours.
	 */
	public static final long UPDATE_INTERVAL = 4 * 60 * 60 * 1000;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		mImageLoader = createImageLoader(this);

		SharedPreferences prefs = getSharedPreferences("settings",
				MODE_PRIVATE);
		boolean termsAgreed = prefs.getBoolean("termsAgreed", false);
		if (termsAgreed) {
			// Until "termsAgreed" is stored as true, startup schedules no alarm.
			UpdateBroadcastReceiver.ScheduleAlarm(App.this);
		}

	}

	@Override
	public void onTerminate() {
		mImageLoader = null;
		super.onTerminate();
	}

	@Override
	public Object getSystemService(String name) {
		// Code that holds the application context can reach the shared loader by asking for this
		// service name. Every other name falls through to the normal system services.
		if ("com.google.android.imageloader".equals(name)) {
			return mImageLoader;
		}
		return super.getSystemService(name);
	}

	private static ImageLoader createImageLoader(Context context) {
		// The cache is installed before the handlers below are wrapped with capture.
		ImageCache.install(context);

		final ContentHandler content = ImageCache.capture(
				new BitmapContentHandler(), null);

		final ContentHandler dispose = ImageCache.capture(
				ImageCache.sink(), null);

		// The fifth argument, 8 * 1024 * 1024, equals 8,388,608.
		return new ImageLoader(3, null, content, dispose, 8 * 1024 * 1024, null);

	}
}
