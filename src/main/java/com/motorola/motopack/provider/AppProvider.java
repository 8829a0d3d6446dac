/*
 * Serves the app catalogue from the local SQLite database. uriMatcher turns each path into a code.
 * query then uses three switches on that code to pick the table, the sort order and an extra
 * selection. update writes apps rows and notifies observers. Querying the update path instead runs
 * FeedParser.Check on a writable database and returns null. insert and delete change nothing.
 */
package com.motorola.motopack.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class AppProvider extends ContentProvider {

	/**
	 * Created once in onCreate; each call asks it for a database.
	 */
	private DBHelper mDBHelper;

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		return true;
	}

	/**
	 * Every URI passed in must match an entry registered below; NETWORK_URI has none, so query,
	 * update or getType with it throws IllegalArgumentException.
	 */
	public static final String AUTHORITY = "com.motorola.motopack";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri UPDATE_URI = Uri.parse("content://" + AUTHORITY + "/update");
	public static final Uri NETWORK_URI = Uri.parse("content://" + AUTHORITY + "/network");
	public static final Uri APPS_URI = Uri.parse("content://" + AUTHORITY + "/apps");
	public static final Uri APPS_CAT_URI = Uri.parse("content://" + AUTHORITY + "/apps/cat");
	public static final Uri APPS_FEATURED_URI = Uri.parse("content://" + AUTHORITY + "/apps/featured");
	public static final Uri PROMOS_URI = Uri.parse("content://" + AUTHORITY + "/promos");
	public static final Uri CATS_URI = Uri.parse("content://" + AUTHORITY + "/cats");

	public static final int URI_APPS = 1;
	public static final int URI_APP = 2;
	public static final int URI_TERMS = 3;
	public static final int URI_UPDATE = 4;
	public static final int URI_PROMOS = 5;
	public static final int URI_CATS = 6;
	public static final int URI_CAT = 7;
	public static final int URI_APPS_CAT = 8;
	public static final int URI_APPS_FEATURED = 9;

	public static final String APP_CONTENT_TYPE = "vnd.android.cursor.item/vnd.motorola.motopack.app";
	public static final String TERMS_CONTENT_TYPE = "vnd.android.cursor.item/vnd.motorola.motopack.terms";

	/**
	 * An unregistered path matches as NO_MATCH, which every switch's default turns into
	 * IllegalArgumentException.
	 */
	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(AUTHORITY, "apps", URI_APPS);
		// "#" matches only a numeric segment, so "apps/featured" and the three-segment
		// "apps/cat/5" fall to their own entries.
		uriMatcher.addURI(AUTHORITY, "apps/#", URI_APP);
		uriMatcher.addURI(AUTHORITY, "terms", URI_TERMS);
		uriMatcher.addURI(AUTHORITY, "update", URI_UPDATE);
		uriMatcher.addURI(AUTHORITY, "promos", URI_PROMOS);
		uriMatcher.addURI(AUTHORITY, "cats", URI_CATS);
		uriMatcher.addURI(AUTHORITY, "cats/#", URI_CAT);
		uriMatcher.addURI(AUTHORITY, "apps/cat/#", URI_APPS_CAT);
		uriMatcher.addURI(AUTHORITY, "apps/featured", URI_APPS_FEATURED);
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
		case URI_APP:
			type = APP_CONTENT_TYPE;
			break;
		case URI_TERMS:
			type = TERMS_CONTENT_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String tables;
		switch (uriMatcher.match(uri)) {
		case URI_APP:
		case URI_APPS:
		case URI_APPS_CAT:
		case URI_APPS_FEATURED:
			// The left join keeps apps that lack a translation for the device language, leaving
			// the translation columns null; a German locale yields locale = 'de'.
			tables = "apps LEFT JOIN translations ON _id = app AND locale = '"
					+ getContext().getResources().getConfiguration().locale.getLanguage() + "'";
			break;
		case URI_CAT:
		case URI_CATS:
			tables = "cats";
			sortOrder = "_id ASC";
			break;
		case URI_PROMOS:
			tables = "promos";
			sortOrder = "_id ASC";
			break;
		case URI_UPDATE:
			// This path returns no cursor, so callers get null after the feed check.
			FeedParser.Check(getContext(), mDBHelper.getWritableDatabase());
			return null;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Every code that reaches this point is listed, so the caller's sortOrder is always
		// replaced.
		switch (uriMatcher.match(uri)) {
		case URI_PROMOS:
		case URI_CAT:
		case URI_CATS:
			sortOrder = "_id ASC";
			break;

		case URI_APP:
		case URI_APPS:
		case URI_APPS_CAT:
			// "order" is quoted because ORDER is an SQL keyword.
			sortOrder = "\"order\" DESC, _id ASC";
			break;

		case URI_APPS_FEATURED:
			sortOrder = "\"featured\" DESC, _id ASC";
			break;

		default:
			break;
		}

		// A caller's selection is kept, wrapped in parentheses and ANDed with the path filter:
		// apps/cat/3 with "featured > 0" becomes "(featured > 0) AND category = 3".
		switch (uriMatcher.match(uri)) {
		case URI_CAT:
		case URI_APP:
			// Segment 1 is the numeric id after "apps" or "cats", so cats/4 gives "_id = 4".
			selection = ((TextUtils.isEmpty(selection)) ? "" : "(" + selection + ") AND ") + "_id = "
					+ uri.getPathSegments().get(1);
			break;

		case URI_APPS_CAT:
			selection = ((TextUtils.isEmpty(selection)) ? "" : "(" + selection + ") AND ") + "category = "
					+ uri.getLastPathSegment();
			break;

		case URI_APPS_FEATURED:
			selection = ((TextUtils.isEmpty(selection)) ? "" : "(" + selection + ") AND ") + "featured > 0";
			break;

		default:
			break;
		}

		return mDBHelper.getReadableDatabase().query(tables, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table;
		String where;
		switch (uriMatcher.match(uri)) {
		case URI_APPS:
			table = "apps";
			where = selection;
			break;
		case URI_APP:
			table = "apps";
			where = "_id = " + uri.getLastPathSegment();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int affected = mDBHelper.getWritableDatabase().update(table, values, where, selectionArgs);
		// Observers of this URI are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return affected;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

}
