/*
 * Builds and versions the SQLite schema. onCreate creates the category, promo, app, translation
 * and option tables, then fills them through FeedParser.Check. onUpgrade drops every table and
 * calls onCreate again. Any version change therefore discards all stored rows, including download
 * ids and queue flags.
 */
package com.motorola.motopack.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "motopack.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes and
	 * rebuilds everything.
	 */
	public static final int DATABASE_VERSION = 37;
	/**
	 * Kept only so onCreate can pass a context to FeedParser.Check.
	 */
	private Context mContext;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cats (_id INTEGER PRIMARY KEY, title TEXT, small_icon TEXT, big_icon TEXT, desc TEXT);");
		db.execSQL("CREATE TABLE promos (_id INTEGER PRIMARY KEY, image TEXT, url TEXT);");
		db.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY, \"order\" INT, category INT, featured INT, "
				+ "title TEXT, vendor TEXT, intro TEXT, free_package TEXT, free_url TEXT, free_version INTEGER, free_size INTEGER, "
				+ "paid_package TEXT, paid_url TEXT, paid_version INTEGER, size TEXT, price TEXT, version TEXT, "
				+ "big_image TEXT, medium_image TEXT, icon TEXT, download_id INTEGER, queued INTEGER, market_handoff INTEGER);");
		// The composite key allows one translation per app per locale; app holds the apps._id that
		// the provider joins on.
		db.execSQL("CREATE TABLE translations (app INTEGER, locale TEXT, title_t9n TEXT, intro_t9n TEXT, PRIMARY KEY (app, locale));");
		db.execSQL("CREATE TABLE options (key TEXT PRIMARY KEY, value TEXT);");
		// The database being created is passed in directly, because the helper is still in the
		// middle of opening it.
		FeedParser.Check(mContext, db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS cats");
		db.execSQL("DROP TABLE IF EXISTS promos");
		db.execSQL("DROP TABLE IF EXISTS apps");
		db.execSQL("DROP TABLE IF EXISTS translations");
		// l10n and screenshots are never created now; they are dropped so that older schemas leave
		// nothing behind.
		db.execSQL("DROP TABLE IF EXISTS l10n");
		db.execSQL("DROP TABLE IF EXISTS screenshots");
		db.execSQL("DROP TABLE IF EXISTS options");
		onCreate(db);
	}

}
