/*
 * Downloads an XML catalog feed and mirrors it into the local SQLite tables for categories,
 * promos, apps and per-app translations. The request carries the last stored feed version. Check
 * holds the class lock for the whole exchange: it reads the stored version from the options table,
 * passes it to Load, and writes back the version Load returns only when it grew. Load saves the
 * response header into shared preferences on every successful fetch, but rewrites the tables only
 * when the status is OK and the feed version is newer. It also posts notifications and signals
 * content observers through the provider URIs.
 */
package com.motorola.motopack.provider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.imageloader.ImageLoader;
import com.motorola.motopack.R;
import com.motorola.motopack.activity.UpdateActivity;
import com.motorola.motopack.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedParser {
	/**
	 * Load appends "?version=" and the last stored version to this address, so the server sees
	 * which feed version the client already holds.
	 */
	public static String FEED_URI = "https://feeds.example/xoom_consum/xmlfeedalt.php";

	/**
	 * Child element names copied verbatim into ContentValues for the apps table, so each name
	 * becomes a column name; any other child of an app element is ignored.
	 */
	private static String[] FIELDS = { "title", "vendor", "intro",
			"free_package", "free_url", "free_version", "free_size",
			"paid_package", "paid_url", "paid_version", "size", "price",
			"version", "big_image", "medium_image", "icon" };

	/**
	 * Stored in translations with a "_t9n" suffix, so "title" lands in title_t9n.
	 */
	private static String[] TRANSLATION_FIELDS = { "title", "intro" };

	/**
	 * Child element names of a category copied as columns of the cats table.
	 */
	private static String[] CATEGORY_FIELDS = { "title", "small_icon",
			"big_icon", "desc" };

	/**
	 * Child element names of a promo copied as columns of the promos table.
	 */
	private static String[] PROMO_FIELDS = { "image", "url", };

	public static boolean Check(Context context, SQLiteDatabase db) {
		// Class lock so concurrent callers cannot interleave reading the version, fetching and
		// writing the version back.
		synchronized (FeedParser.class) {
			int version = 0;
			// Read the stored feed version from the options table
			Cursor options = db.query("options", null, "\"key\" = 'feed_version'",
					null, null, null, null);
			if (options.moveToFirst()) {
				// Stays 0 when no feed_version row exists, and Load treats a last version of 0 as
				// the first load.
				version = Integer.parseInt(options.getString(options
						.getColumnIndex("value")));
			}
			options.close();
			int loadedVersion = Load(context, db, version);
			// Load returns -1 when opening or parsing the feed fails; the stored version is then
			// left as it was.
			if (loadedVersion < 0) {
				return false;
			}
			// Load returns the unchanged version when the status is not OK or the version did not
			// grow. Example: stored 5, OK feed at 7 stores 7; a feed at 5 returns 5 and nothing is
			// written.
			if (loadedVersion > version) {
				// Write the version to options, only if it increased because of new data
				ContentValues optionsElement = new ContentValues();
				optionsElement.put("key", "feed_version");
				optionsElement.put("value", loadedVersion);
				// Replace on conflict overwrites an existing row that clashes on a unique or
				// primary key instead of failing.
				db.insertWithOnConflict("options", null, optionsElement,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			return true;
		}
	}

	// Keeps the parser from resolving external entities declared in the feed
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		// Each feature is set in its own try so that a factory rejecting one still gets the other;
		// rejections are ignored.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Returns -1 when the feed cannot be fetched or parsed, the new feed version when fresh OK
	 * data was applied, and last_version otherwise.
	 */
	private static int Load(Context context, SQLiteDatabase db, int last_version) {
		int versionCode = -1;
		Document dom;
		InputStream feed = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(factory);
			// The DOM is fully built by parse, so the finally block can close the stream on both
			// success and failure.
			feed = new URL(FEED_URI + "?version=" + last_version).openStream();
			dom = factory.newDocumentBuilder().parse(feed);
		} catch (Exception e) {
			// versionCode is still -1 here, which makes Check report failure.
			return versionCode;
		} finally {
			try {
				if (feed != null)
					feed.close();
			} catch (IOException e) {
			}
		}

		// Used only to prefetch image URLs named in the feed.
		ImageLoader imageLoader = ImageLoader.get(context
				.getApplicationContext());

		// Defaults used when the response omits an element; with version left at 0 the check below
		// never passes for a non-negative last_version.
		String status = "";
		int version = 0;
		int motopack_version = 0;
		String motopack_url = "";
		String info = "";
		String first_time = "";
		String first_time_image = "";

		NodeList response = dom.getElementsByTagName("response").item(0)
				.getChildNodes();
		// Only direct children of the first response element are read; a repeated element
		// overwrites the earlier value.
		for (int i = 0; i < response.getLength(); i++) {
			if ("version".equals(response.item(i).getNodeName())){
				version = Integer.parseInt(response.item(i).getTextContent());
			} else if ("status".equals(response.item(i).getNodeName())){
				status = response.item(i).getTextContent();
			} else if ("motopack_version".equals(response.item(i).getNodeName())){
				motopack_version = Integer.parseInt(response.item(i).getTextContent());
			} else if ("motopack_url".equals(response.item(i).getNodeName())){
				motopack_url = response.item(i).getTextContent();
			} else if ("info".equals(response.item(i).getNodeName())){
				info = response.item(i).getTextContent();
			} else if ("first_time".equals(response.item(i).getNodeName())){
				first_time = response.item(i).getTextContent();
			} else if ("first_time_image".equals(response.item(i).getNodeName())){
				first_time_image = response.item(i).getTextContent();
			}
		}
		// save the info on shared preferences
		SharedPreferences.Editor preferences_editor = context
				.getApplicationContext().getSharedPreferences("info", Context.MODE_PRIVATE).edit();
		// Written before the status check, so these texts refresh even when the catalog is not
		// newer, and a missing element stores an empty string.
		preferences_editor.putString("info", info);
		preferences_editor.putString("first_time", first_time);
		preferences_editor.putString("first_time_image", first_time_image);
		preferences_editor.commit();
		// prefetch the first time image
		imageLoader.prefetch(first_time_image);

		// Example: last_version 3 with an OK response at 4 applies the feed and returns 4; a
		// response at 3 returns 3.
		if ("OK".equals(status) && version > last_version) {
			versionCode = version;

			try {
				// Compares the feed's motopack_version with this application's own installed
				// versionCode.
				PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				if (motopack_version > packageinfo.versionCode){
					NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
					// UpdateActivity receives motopack_url as the intent data.
					Intent intent = new Intent(context, UpdateActivity.class)
					.setData(Uri.parse(motopack_url));
					PendingIntent pend = PendingIntent.getActivity(context, 0, intent, 0);
					Notification notification = new Notification(R.drawable.icon, "Updates available for " + context.getResources().getString(R.string.app_name), 0);
					notification.setLatestEventInfo(context.getApplicationContext(), context.getResources().getString(R.string.app_full_name), "Updates available for " + context.getResources().getString(R.string.app_name), pend);
					// Id 2 differs from id 1 used for the new-content notice, so each replaces
					// only its own earlier notice.
					notificationManager.notify(2, notification);
				}
			} catch (PackageManager.NameNotFoundException e) {
			}

			/* Delete the categories and promos */
			db.delete("cats", null, null);
			db.delete("promos", null, null);

			/* Process categories */
			NodeList categories = dom.getElementsByTagName("category");
			// Categories and promos were cleared just above, so each applied feed fully replaces
			// them, while apps below are upserted and removed only through deleted elements.
			for (int i = 0; i < categories.getLength(); i++) {
				// getElementsByTagName searches the whole document, so category elements at any
				// depth are included.
				Element category = (Element) categories.item(i);
				String id = category.getAttribute("id");
				NodeList items = category.getChildNodes();

				ContentValues categoryElement = new ContentValues();

				for (int j = 0; j < items.getLength(); j++) {
					for (String field : CATEGORY_FIELDS) {
						if (field.equals(items.item(j).getNodeName())) {
							categoryElement.put(field, items.item(j)
									.getTextContent());
						}
					}
				}

				// Only non-empty icon URLs are prefetched.
				if (!TextUtils.isEmpty(categoryElement.getAsString("big_icon")))
					imageLoader.prefetch(categoryElement
							.getAsString("big_icon"));
				if (!TextUtils.isEmpty(categoryElement
						.getAsString("small_icon")))
					imageLoader.prefetch(categoryElement
							.getAsString("small_icon"));

				// The id attribute becomes the row key; DOM returns an empty string when the
				// attribute is absent.
				categoryElement.put("_id", id);

				db.insert("cats", null, categoryElement);
			}

			/* Process promos */
			NodeList promos = dom.getElementsByTagName("promo");
			for (int i = 0; i < promos.getLength(); i++) {
				Element promo = (Element) promos.item(i);
				String id = promo.getAttribute("id");
				NodeList items = promo.getChildNodes();

				ContentValues promoElement = new ContentValues();

				for (int j = 0; j < items.getLength(); j++) {
					for (String field : PROMO_FIELDS) {
						if (field.equals(items.item(j).getNodeName())) {
							promoElement.put(field, items.item(j)
									.getTextContent());
						}
					}
				}

				if (!TextUtils.isEmpty(promoElement.getAsString("image")))
					imageLoader.prefetch(promoElement.getAsString("image"));

				promoElement.put("_id", id);

				db.insert("promos", null, promoElement);
			}

			/* Process apps */
			NodeList apps = dom.getElementsByTagName("app");
			// Set when any app is new or offers a newer version than an installed free or paid
			// build; it gates the new-content notification.
			boolean changed = false;
			for (int i = 0; i < apps.getLength(); i++) {
				Element app = (Element) apps.item(i);
				String id = app.getAttribute("id");
				String order = app.getAttribute("order");
				String category = app.getAttribute("category");
				String featured = app.getAttribute("featured");
				NodeList items = app.getChildNodes();

				ContentValues appElement = new ContentValues();

				for (int j = 0; j < items.getLength(); j++) {
					for (String field : FIELDS) {
						if (field.equals(items.item(j).getNodeName())) {
							appElement.put(field, items.item(j).getTextContent());
						}
					}
				}

				appElement.put("_id", id);
				// The column name is quoted because ORDER is an SQL keyword; empty attributes here
				// and below become 0.
				appElement.put("\"order\"",
						(order.length() > 0) ? Integer.parseInt(order) : 0);
				appElement.put("category",
						(category.length() > 0) ? Integer.parseInt(category)
								: 0);
				appElement.put("featured", (featured.length() > 0) ? Integer
						.parseInt(featured) : 0);

				// Verify if the URIs changed (otherwise, keep the same downloadId)
				Cursor currentApp = db.query("apps", null, "_id = ?",
						new String[] { id }, null, null, null);
				// An existing row keeps its download_id only when the feed's free URL is non-empty
				// and unchanged and its free_version equals the stored one.
				if (currentApp.moveToFirst()) {
					// A missing or non-numeric free_version throws inside this try and is
					// swallowed, which only drops the download_id carry-over.
					try {
						if (!TextUtils.isEmpty(appElement.getAsString("free_url")) && TextUtils.equals(
								appElement.getAsString("free_url"),
								currentApp.getString(currentApp
										.getColumnIndex("free_url")))
										&& Integer.parseInt(appElement.getAsString("free_version")) == currentApp
								.getInt(currentApp
										.getColumnIndex("free_version"))) {
							appElement
							.put("download_id",
								currentApp
								.getInt(currentApp
										.getColumnIndex("download_id")));
						}
					} catch (Exception e) {
					}
					// queued is always carried over from the existing row.
					appElement.put("queued", currentApp.getInt(currentApp.getColumnIndex("queued")));

					AppUtils.AppInfo currentInfo = AppUtils.getAppInfo(context,
							currentApp);
					// A version sent as the literal text "null" is skipped. Example: installed
					// free build 3 and feed free_version 4 sets changed.
					if (currentInfo.freeInstalled
							&& appElement.getAsString("free_version") != null
							&& !appElement.getAsString("free_version").equals("null")
							&& currentInfo.freeInstalledVersion < Integer
							.parseInt(appElement.getAsString("free_version"))) {
						changed = true;
					}
					if (currentInfo.paidInstalled
							&& appElement.getAsString("paid_version") != null
							&& !appElement.getAsString("paid_version").equals("null")
							&& currentInfo.paidInstalledVersion < Integer
							.parseInt(appElement.getAsString("paid_version"))) {
						changed = true;
					}
				} else {
					// An app not yet in the table always counts as a change.
					changed = true;
				}

				currentApp.close();

				// Replace deletes the clashing row and inserts this one, so columns not put here
				// do not keep their old values.
				db.insertWithOnConflict("apps", null, appElement,
						SQLiteDatabase.CONFLICT_REPLACE);

				// Clearing first means locales dropped from the feed disappear instead of
				// lingering.
				db.delete("translations", "app = ?", new String[] { id });

				// Searches descendants of this app element only.
				NodeList translations = app
						.getElementsByTagName("translation");
				for (int j = 0; j < translations.getLength(); j++) {
					Element translation = (Element) translations.item(j);
					String locale = translation.getAttribute("locale");
					NodeList elements = translation.getChildNodes();

					ContentValues translationElement = new ContentValues();

					for (int k = 0; k < elements.getLength(); k++) {
						for (String field : TRANSLATION_FIELDS) {
							if (field.equals(elements.item(k).getNodeName())) {
								translationElement.put(field + "_t9n", elements
										.item(k).getTextContent());
							}
						}
					}

					translationElement.put("app", id);
					translationElement.put("locale", locale);

					db.insertWithOnConflict("translations", null,
							translationElement, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}

			/* Process deleted apps */
			NodeList deleted = dom.getElementsByTagName("deleted");
			// Runs after the upserts, so an id both listed as an app and marked deleted ends up
			// removed, with its translations.
			for (int i = 0; i < deleted.getLength(); i++) {
				Element app = (Element) deleted.item(i);
				String id = app.getAttribute("id");

				db.delete("apps", "_id = ?", new String[] { id });
				db.delete("translations", "app = ?", new String[] { id });
			}

			// App-list observers are told after every applied feed, whether or not anything
			// changed.
			context.getContentResolver().notifyChange(
					AppProvider.APPS_URI, null);

			// Don't notify on first load
			if (last_version > 0 && changed) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent intent = context.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
				PendingIntent pend = PendingIntent.getActivity(context, 0, intent, 0);
				Notification notification = new Notification(R.drawable.icon, "New content available", 0);
				notification.setLatestEventInfo(context.getApplicationContext(), context.getResources().getString(R.string.app_full_name), "New content available, go to the " + context.getResources().getString(R.string.app_name) + " app to see more", pend);
				// UPDATE_URI observers are signalled only together with this notice.
				notificationManager.notify(1, notification);
				context.getContentResolver().notifyChange(
						AppProvider.UPDATE_URI, null);
			}
		} else {
			// Status not OK or version not newer, so Check writes nothing.
			versionCode = last_version;
		}

		return versionCode;
	}
}
