/*
 * Tests the catalogue update that a query of UPDATE_URI runs. Results are read back through the
 * provider's URIs, the shared preferences and the notification manager. Each test starts from the
 * server's catalogue.xml, which these assertions take to hold three categories, two promos and
 * eight apps. serveCatalogue swaps in edited copies to try a newer version, an error status and an
 * unreachable server.
 */
package com.motorola.motopack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.motopack.activity.UpdateActivity;
import com.motorola.motopack.provider.AppProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class CatalogueTest extends AppTest {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String title(int id) {
		Cursor c = query(ContentUris.withAppendedId(AppProvider.APPS_URI, id));
		// Returns null when the provider has no row for the id, which is how a deleted app shows.
		return c.moveToFirst() ? c.getString(c.getColumnIndex("title")) : null;
	}

	private int count(Uri uri) {
		Cursor c = query(uri);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void firstUpdateStoresCatalogueWithoutNotifying() {
		install("com.example.chess", 1);
		query(AppProvider.UPDATE_URI);
		assertEquals(3, count(AppProvider.CATS_URI));
		assertEquals(2, count(AppProvider.PROMOS_URI));
		assertEquals(8, count(AppProvider.APPS_URI));
		assertTrue(app.getSharedPreferences("info", 0).getString("info", "").contains("new ones every week"));
		// A first load stores the catalogue but posts no notification, even with one of its apps
		// installed.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void updateAtSameVersionChangesNothing() {
		query(AppProvider.UPDATE_URI);
		ContentValues values = new ContentValues();
		values.put("title", "Edited");
		// The local edit survives a second update, so an unchanged catalogue version rewrites no
		// rows.
		app.getContentResolver().update(ContentUris.withAppendedId(AppProvider.APPS_URI, 2), values, null, null);
		query(AppProvider.UPDATE_URI);
		assertEquals("Edited", title(2));
		assertTrue(app.getSharedPreferences("info", 0).getString("info", "").contains("new ones every week"));
	}

	@Test
	public void newerCatalogueAddsChangesDeletesAndNotifies() throws Exception {
		query(AppProvider.UPDATE_URI);
		install("com.example.chess", 1);
		// Raises version from 3 to 4 and motopack_version from 1 to 2, and renames app 2. It also
		// replaces the deletion of 9 with a new app 10 plus a deletion of 8.
		serveCatalogue("<version>3</version>", "<version>4</version>",
				"<motopack_version>1<", "<motopack_version>2<",
				"<title>Chess</title>", "<title>Chess Master</title>",
				"<deleted id=\"9\"/>", "<app id=\"10\" category=\"2\"><title>Maps</title></app><deleted id=\"8\"/>");
		query(AppProvider.UPDATE_URI);

		assertEquals("Chess Master", title(2));
		assertEquals("Maps", title(10));
		assertNull(title(8));
		// Notification 2 opens UpdateActivity on the server's ProPack.apk URL. Notification 1 must
		// also exist once the newer catalogue is stored.
		assertNotNull(shadowOf(notifications()).getNotification(1));
		Notification update = shadowOf(notifications()).getNotification(2);
		assertEquals(UpdateActivity.class.getName(), shadowOf(update.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(server.getBase() + "/ProPack.apk", shadowOf(update.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void bootAndAlarmUpdateOnceTermsAreAgreed() throws Exception {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Until the terms are agreed, a boot broadcast must not even create the database.
		assertFalse(app.getDatabasePath("motopack.db").exists());
		app.getSharedPreferences("settings", 0).edit().putBoolean("termsAgreed", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("Chess", title(2));

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		serveCatalogue("<version>3</version>", "<version>4</version>", "<title>Chess</title>", "<title>Chess Master</title>");
		// The second boot must have scheduled an alarm. Firing its pending intent by hand runs the
		// update again, which picks up version 4.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		finishTasks();
		assertEquals("Chess Master", title(2));
	}

	@Test
	public void failedOrRefusedFeedStoresNothingUntilItLoads() throws Exception {
		// With the server stopped the update stores nothing, and an ERROR status is refused as
		// well. Only the unchanged file loads all eight apps.
		server.stop();
		query(AppProvider.UPDATE_URI);
		assertEquals(0, count(AppProvider.CATS_URI));
		server.start();
		serveCatalogue("<status>OK</status>", "<status>ERROR</status>");
		query(AppProvider.UPDATE_URI);
		assertEquals(0, count(AppProvider.APPS_URI));
		serveCatalogue();
		query(AppProvider.UPDATE_URI);
		assertEquals(8, count(AppProvider.APPS_URI));
	}

	@Test
	@Config(qualifiers = "fr")
	public void providerAnswersEachUriWithTranslations() {
		// No update query runs first here, so these rows come from plain queries. Under fr,
		// title_t9n holds the French title. Category 2 has three apps, three apps are featured
		// with id 3 last, and the category's title column reads Work.
		assertEquals("Quête de puzzle", titleT9n(1));
		Cursor apps = query(AppProvider.APPS_URI);
		apps.moveToFirst();
		assertEquals(1, apps.getInt(apps.getColumnIndex("_id")));
		assertEquals(3, count(ContentUris.withAppendedId(AppProvider.APPS_CAT_URI, 2)));
		Cursor featured = query(AppProvider.APPS_FEATURED_URI);
		assertEquals(3, featured.getCount());
		featured.moveToLast();
		assertEquals(3, featured.getInt(featured.getColumnIndex("_id")));
		Cursor cat = query(ContentUris.withAppendedId(AppProvider.CATS_URI, 2));
		cat.moveToFirst();
		assertEquals("Work", cat.getString(cat.getColumnIndex("title")));
		assertEquals(AppProvider.APP_CONTENT_TYPE, app.getContentResolver().getType(ContentUris.withAppendedId(AppProvider.APPS_URI, 1)));

		// Switching the qualifiers to en makes the translation column null for the same row.
		RuntimeEnvironment.setQualifiers("en");
		assertNull(titleT9n(1));
	}

	private String titleT9n(int id) {
		Cursor c = query(ContentUris.withAppendedId(AppProvider.APPS_URI, id));
		c.moveToFirst();
		return c.getString(c.getColumnIndex("title_t9n"));
	}

	@Test
	public void updatesApplyTheirSelectionAndRejectOtherUris() {
		query(AppProvider.UPDATE_URI);
		ContentValues values = new ContentValues();
		values.put("market_handoff", 1);
		// The selection and its arguments match only app 4, so one row changes. An update on
		// CATS_URI is refused with IllegalArgumentException.
		assertEquals(1, app.getContentResolver().update(AppProvider.APPS_URI, values,
				"paid_package = ? OR free_package = ?", new String[] { "com.example.sheets", "com.example.sheets" }));
		Cursor sheets = query(ContentUris.withAppendedId(AppProvider.APPS_URI, 4));
		sheets.moveToFirst();
		assertEquals(1, sheets.getInt(sheets.getColumnIndex("market_handoff")));
		try {
			app.getContentResolver().update(AppProvider.CATS_URI, values, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
