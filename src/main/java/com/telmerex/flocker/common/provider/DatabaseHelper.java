/*
 * Builds the provider's SQLite schema the first time the database is opened. Every table gets an
 * autoincrement _id primary key, followed by whatever column text is paired with the table's name.
 * No migration step ever runs.
 */
package com.telmerex.flocker.common.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "lockscreen.db";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which leaves every table as it
	 * is.
	 */
	private static final int DATABASE_VERSION = 1;

	// the provider's tables, each with the columns that it keys rows by
	private static final String[][] TABLES = { { "res", "" },
			{ "role", ", name TEXT" }, { "scene", ", scene_id INTEGER" },
			{ "scenery", "" }, { "ad", ", ad_id INTEGER" }, { "app", "" },
			{ "feedback", ", msg_id INTEGER" },
			{ "element", ", obj_id INTEGER" },
			{ "message", ", msg_id INTEGER" }, { "city", ", code INTEGER" },
			{ "saying", ", NUM INTEGER DEFAULT 0" },
			{ "qrcode_history", ", text TEXT" },
			{ "settings", ", name TEXT UNIQUE, value TEXT" },
			{ "popapp", "" }, { "newpopapp", ", app_id INTEGER" } };

	DatabaseHelper(final Context context) {
		// No cursor factory is passed, so queries return default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		for (final String[] table : TABLES) {
			// The second entry brings its own leading comma, so an empty entry yields only the _id
			// column. For example, res becomes "CREATE TABLE res (_id INTEGER PRIMARY KEY
			// AUTOINCREMENT)".
			db.execSQL("CREATE TABLE " + table[0]
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT" + table[1] + ")");
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// only version 1 exists: nothing to upgrade
	}
}
