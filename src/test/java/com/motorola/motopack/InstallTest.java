/*
 * Tests an app page's install buttons and what they set off. This covers opening an installed app,
 * handing off to the market, downloading an APK and opening the package installer, the memory-full
 * dialog, package-added tracking and the app's own update screen. Each test first loads the
 * catalogue and marks the overlay seen. Button states are checked on a page inflated and filled
 * straight from a provider row. A shadow of DownloadManager reports a finished download's file
 * URI.
 */
package com.motorola.motopack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.motorola.motopack.activity.FullScreenActivity;
import com.motorola.motopack.activity.UpdateActivity;
import com.motorola.motopack.provider.AppProvider;
import com.motorola.motopack.util.AppUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@Config(shadows = InstallTest.HoneycombDownloadManager.class)
public class InstallTest extends AppTest {

	/** DownloadManager as on the Honeycomb tablets that the app targets: a finished download's URI is its file's. */
	@Implements(DownloadManager.class)
	public static class HoneycombDownloadManager extends ShadowDownloadManager {
		/**
		 * Looks the download up through the shadow's own query and returns its local URI only when
		 * the status is successful. A missing or unfinished download gives null.
		 */
		@Implementation
		protected Uri getUriForDownloadedFile(long id) {
			Cursor c = query(new DownloadManager.Query().setFilterById(id));
			if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
				return Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			return null;
		}
	}

	private DownloadManager downloads() {
		return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Before
	public void loadCatalogue() {
		// Loads the catalogue before each test so that every app row exists. The overlay flag
		// keeps the first-time overlay from showing over the buttons.
		query(AppProvider.UPDATE_URI);
		app.getSharedPreferences("overlays", 0).edit().putBoolean("shown_firsttime", true).commit();
	}

	/**
	 * Besides installing the package at the given version, adds a launcher activity named
	 * packageName.Main with a MAIN and LAUNCHER filter, so that the package can be opened.
	 */
	private void installRunnable(String packageName, int versionCode) {
		install(packageName, versionCode);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/**
	 * Fills a fresh page from the app's current provider row, so its buttons reflect the packages
	 * installed at that moment.
	 */
	private View item(int id) {
		View item = LayoutInflater.from(app).inflate(R.layout.fs_item, null);
		Cursor c = query(ContentUris.withAppendedId(AppProvider.APPS_URI, id));
		c.moveToFirst();
		AppUtils.fillData(app, item, c);
		c.close();
		return item;
	}

	private String label(int id, int button) {
		Button b = item(id).findViewById(button);
		return (b.isEnabled() ? "" : "disabled ") + b.getText();
	}

	private int column(int id, String name) {
		Cursor c = query(ContentUris.withAppendedId(AppProvider.APPS_URI, id));
		c.moveToFirst();
		return c.getInt(c.getColumnIndex(name));
	}

	/**
	 * Registers an observer on APPS_URI and its descendants. With a null handler, onChange runs on
	 * the notifying thread, hence the AtomicBoolean.
	 */
	private AtomicBoolean appsChanged() {
		AtomicBoolean changed = new AtomicBoolean();
		app.getContentResolver().registerContentObserver(AppProvider.APPS_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed.set(true);
			}
		});
		return changed;
	}

	@Test
	public void buttonsFollowWhatIsInstalled() {
		// App 4 is paid only, so install_free is hidden. App 1 offers a trial and app 3 a free
		// install.
		assertEquals("Buy", label(4, R.id.install_paid));
		assertEquals(View.GONE, item(4).findViewById(R.id.install_free).getVisibility());
		assertEquals("Trial", label(1, R.id.install_free));
		assertEquals("Install", label(3, R.id.install_free));
		// Sheets installed at version 3 reads Update; at version 4, with a launcher activity, it
		// reads Open.
		installRunnable("com.example.sheets", 3);
		assertEquals("Update", label(4, R.id.install_paid));
		installRunnable("com.example.sheets", 4);
		assertEquals("Open", label(4, R.id.install_paid));
		// Radio, installed without a launcher activity, shows a disabled Installed. An installed
		// pro package disables app 1's trial, and notes at version 1 reads Update.
		install("com.example.radio", 1);
		assertEquals("disabled Installed", label(8, R.id.install_paid));
		install("com.example.puzzle.pro", 3);
		assertEquals("disabled Trial", label(1, R.id.install_free));
		install("com.example.notes", 1);
		assertEquals("Update", label(3, R.id.install_free));
	}

	@Test
	public void openAndMarketButtonsStartTheirActivities() throws Exception {
		FullScreenActivity fs = start(FullScreenActivity.class, new Intent(app, FullScreenActivity.class));
		loaded(fs, 8);
		installRunnable("com.example.chess", 5);
		// With chess runnable, the free button starts its launcher activity. Sheets' paid button
		// opens the market details URL and sets market_handoff to 1.
		fs.onInstallClick(item(2).findViewById(R.id.install_free));
		assertEquals("com.example.chess", shadowOf(fs).getNextStartedActivity().getComponent().getPackageName());

		fs.onInstallClick(item(4).findViewById(R.id.install_paid));
		assertEquals("market://details?id=com.example.sheets", shadowOf(fs).getNextStartedActivity().getDataString());
		assertEquals(1, column(4, "market_handoff"));
	}

	@Test
	public void httpInstallDownloadsThenOpensTheInstaller() throws Exception {
		FullScreenActivity fs = start(FullScreenActivity.class, new Intent(app, FullScreenActivity.class));
		loaded(fs, 8);
		// On a device download ids are row ids, from 1 on: the fake's first id, 0, is used up here
		downloads().enqueue(new DownloadManager.Request(Uri.parse(server.getBase())));
		fs.onInstallClick(item(3).findViewById(R.id.install_free));
		// The click stores the download id in the app's row, and the request fetches apk/notes.apk
		// from the server.
		long id = column(3, "download_id");
		DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
		assertEquals(server.getBase() + "/apk/notes.apk", shadowOf(request).getUri().toString());
		shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
		// While the download runs, the button is disabled and shows the downloading text.
		assertEquals("disabled " + app.getString(R.string.downloading), label(3, R.id.install_free));

		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The destination file must exist before the next click. That click opens the package
		// installer on the file's path and records the hand-off.
		File apk = new File(shadowOf(request).getDestination().getPath());
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		fs.onInstallClick(item(3).findViewById(R.id.install_free));
		Intent installer = shadowOf(fs).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());
		assertEquals(1, column(3, "market_handoff"));
	}

	@Test
	public void databaseFailureShowsMemoryFullDialog() throws Exception {
		FullScreenActivity fs = start(FullScreenActivity.class, new Intent(app, FullScreenActivity.class));
		loaded(fs, 8);
		// The button is taken before the table is dropped, because building the page queries the
		// apps table.
		View buy = item(4).findViewById(R.id.install_paid);
		// Dropping apps makes the click's database work fail. The app shows the memory-full
		// dialog, and its OK finishes the activity.
		SQLiteDatabase.openDatabase(app.getDatabasePath("motopack.db").getPath(), null, 0).execSQL("DROP TABLE apps");
		fs.onInstallClick(buy);
		ShadowLooper.idleMainLooper();
		assertTrue(texts(root(fs)).contains(app.getString(R.string.device_memory_full)));
		root(fs).findViewById(R.string.ok).performClick();
		assertTrue(fs.isFinishing());
	}

	@Test
	public void installedHandOffIsResetAndTrackedOnce() throws Exception {
		FullScreenActivity fs = start(FullScreenActivity.class, new Intent(app, FullScreenActivity.class));
		loaded(fs, 8);
		fs.onInstallClick(item(4).findViewById(R.id.install_paid));
		AtomicBoolean changed = appsChanged();
		install("com.example.sheets", 4);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.sheets"));
		// The package-added broadcast for sheets notifies APPS_URI and resets market_handoff to 0.
		broadcast(added);
		assertTrue(changed.get());
		assertEquals(0, column(4, "market_handoff"));
		broadcast(added);
		// The second broadcast for the same package adds no log line, so exactly one install event
		// is logged.
		assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.filter(log -> log.msg.endsWith("/motopack/appinstall/com.example.sheets")).count());
	}

	@Test
	public void selfUpdateDownloadOpensTheInstaller() throws Exception {
		UpdateActivity update = start(UpdateActivity.class, new Intent(app, UpdateActivity.class)
				.setData(Uri.parse(server.getBase() + "/ProPack.apk")));
		assertTrue(texts(root(update)).contains(app.getString(R.string.sure_to_update)));
		root(update).findViewById(R.string.yes).performClick();
		assertTrue(update.isFinishing());
		// Yes stores the self-update download id under propack_download and finishes; the file is
		// saved as ProPack.apk.
		long id = app.getSharedPreferences("settings", 0).getLong("propack_download", 0);
		DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/ProPack.apk"));

		AtomicBoolean changed = appsChanged();
		// A completion for another id still notifies APPS_URI but starts nothing. The app's own
		// download opens the installer only once its status is successful, not when it has failed.
		broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		assertTrue(changed.get());
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(shadowOf(request).getDestination(), installer.getData());
	}

	@Test
	public void updateScreenNoClosesAndOtherUrlsOpen() {
		UpdateActivity update = start(UpdateActivity.class, new Intent(app, UpdateActivity.class)
				.setData(Uri.parse(server.getBase() + "/ProPack.apk")));
		// No closes the screen without enqueuing any download.
		root(update).findViewById(R.string.no).performClick();
		assertTrue(update.isFinishing());
		assertEquals(0, shadowOf(downloads()).getRequestCount());

		update = start(UpdateActivity.class, new Intent(app, UpdateActivity.class)
				.setData(Uri.parse("market://details?id=com.motorola.motopack")));
		// For a market URL, yes opens that URL directly as an activity.
		root(update).findViewById(R.string.yes).performClick();
		assertEquals("market://details?id=com.motorola.motopack", shadowOf(update).getNextStartedActivity().getDataString());
	}
}
