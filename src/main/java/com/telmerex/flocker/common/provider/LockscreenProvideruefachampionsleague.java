/*
 * Exposes a fifteen-table SQLite database through a content provider, with a shared UriMatcher
 * turning each URI into a table index. Query, insert, update and delete act either on a whole
 * table or on one row, picked by a key column matched against the last path segment. Every
 * successful write to the settings table (index 12) advances a counter kept in the system
 * settings. bulkInsert and call add put, remove, get and column-increment operations on top of
 * those methods, and every operation needs the helper that onCreate creates.
 */
package com.telmerex.flocker.common.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

public final class LockscreenProvideruefachampionsleague extends ContentProvider {

	/**
	 * Created in onCreate; every query and write opens its database through this helper, so no
	 * other method may run before onCreate.
	 */
	private DatabaseHelper dbHelper;

	private static final String AUTHORITY = "com.qigame.lock.uefachampionsleague";

	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * The array position is the URI code for the whole table, and position plus the array length
	 * is the single-row code. The settings table's position, 12 (row code 27), is written as a
	 * literal throughout, so reordering this array changes which table gets the settings handling.
	 */
	private static final String[] tableNames = { "res", "role", "scene",
			"scenery", "ad", "app", "feedback", "element", "message", "city",
			"saying", "qrcode_history", "settings", "popapp", "newpopapp" };

	static {
		int tableCount = tableNames.length;
		for (int i = 0; i < tableCount; i++) {
			uriMatcher.addURI(AUTHORITY, tableNames[i], i);
		}
		// single row URIs: code = table index + table count
		uriMatcher.addURI(AUTHORITY, tableNames[0] + "/#",
				tableCount);
		// The tables registered with "*" accept any text as the last segment, while those with "#"
		// only match a segment of digits, so a non-numeric id on those URIs fails in matchUri.
		uriMatcher.addURI(AUTHORITY, tableNames[1] + "/*",
				tableCount + 1);
		uriMatcher.addURI(AUTHORITY, tableNames[2] + "/#",
				tableCount + 2);
		uriMatcher.addURI(AUTHORITY, tableNames[3] + "/#",
				tableCount + 3);
		uriMatcher.addURI(AUTHORITY, tableNames[4] + "/#",
				tableCount + 4);
		uriMatcher.addURI(AUTHORITY, tableNames[5] + "/#",
				tableCount + 5);
		uriMatcher.addURI(AUTHORITY, tableNames[6] + "/#",
				tableCount + 6);
		uriMatcher.addURI(AUTHORITY, tableNames[7] + "/#",
				tableCount + 7);
		uriMatcher.addURI(AUTHORITY, tableNames[8] + "/#",
				tableCount + 8);
		uriMatcher.addURI(AUTHORITY, tableNames[9] + "/#",
				tableCount + 9);
		uriMatcher.addURI(AUTHORITY, tableNames[10] + "/#",
				tableCount + 10);
		uriMatcher.addURI(AUTHORITY, tableNames[11] + "/*",
				tableCount + 11);
		uriMatcher.addURI(AUTHORITY, tableNames[12] + "/*",
				tableCount + 12);
		uriMatcher.addURI(AUTHORITY, tableNames[13] + "/*",
				tableCount + 13);
		uriMatcher.addURI(AUTHORITY, tableNames[14] + "/*",
				tableCount + 14);
	}

	/**
	 * Accepts only codes 0 to 29; NO_MATCH (-1) and anything above the last row code throw instead
	 * of reaching the table lookups.
	 */
	private static int matchUri(final Uri uri) {
		final int match = uriMatcher.match(uri);
		if (match < 0 || match >= tableNames.length * 2) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return match;
	}

	/**
	 * Reads the counter with a default of 0, so the first write stores 1, then 2, and so on; each
	 * call does a separate read and write.
	 */
	private void bumpSettingsVersion() {
		long settingsVersion = Settings.System.getLong(getContext()
				.getContentResolver(), "flocker_settings_version", 0);
		settingsVersion++;
		Settings.System.putLong(getContext().getContentResolver(),
				"flocker_settings_version", settingsVersion);
	}

	/**
	 * Only the settings collection URI gets this handling; each entry is either stored or, when it
	 * has no "value" key, deleted by name. The insert and delete calls each advance the settings
	 * counter themselves, and a non-zero total advances it once more. A single call can therefore
	 * move the version by several steps: two stored entries move it by three.
	 */
	@Override
	public int bulkInsert(final Uri uri, final ContentValues[] values) {
		int result = 0;
		if (12 == matchUri(uri)) {
			final ContentResolver resolver = getContext()
					.getContentResolver();
			for (final ContentValues value : values) {
				if (value.containsKey("value")) {
					// The collection URI has code 12, so insert targets the settings table and may
					// fall back to an update when the entry carries the fallback keys.
					if (null != insert(uri, value)) {
						result++;
						resolver.notifyChange(Uri.withAppendedPath(uri, value
								.getAsString("name")), null);
					}
				} else {
					// values without "value" remove the named setting
					final int delete = delete(Uri.withAppendedPath(
							SettingsTable.CONTENT_URI, value
									.getAsString("name")),
							null, null);
					if (delete > 0) {
						result++;
					}
				}
			}
			if (result > 0) {
				bumpSettingsVersion();
				resolver.notifyChange(uri, null);
			}
		} else {
			result = super.bulkInsert(uri, values);
		}
		return result;
	}

	private static final String METHOD_INCREASE = "increase";

	/**
	 * Checks the name against the fixed table list so that only a listed name ever reaches the SQL
	 * built in increaseField.
	 */
	private static String knownTable(final String name) {
		for (final String table : tableNames) {
			if (table.equals(name)) {
				return table;
			}
		}
		throw new IllegalArgumentException("Unknown table: " + name);
	}

	/**
	 * Asking for zero rows still yields the table's column names, so the requested name is matched
	 * case-insensitively against the schema and the schema's own spelling is returned.
	 */
	private static String knownColumn(final SQLiteDatabase db,
			final String table, final String name) {
		final Cursor cursor = db.query(table, null, null, null, null, null,
				null, "0");
		try {
			for (final String column : cursor.getColumnNames()) {
				if (column.equalsIgnoreCase(name)) {
					return column;
				}
			}
		} finally {
			cursor.close();
		}
		throw new IllegalArgumentException("Unknown column: " + name);
	}

	/**
	 * Adds extras' "increment" to one column in every row of the table, because the UPDATE has no
	 * WHERE clause. A missing increment reads as 0 and leaves the values as they are. An unknown
	 * table or column, or null extras, throws inside the try, which makes the result false.
	 */
	private boolean increaseField(Bundle extras) {
		boolean result;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			final String table = knownTable(extras.getString("table"));
			// Double quotes make the checked column name an SQL identifier.
			final String field = "\""
					+ knownColumn(db, table, extras.getString("field")) + "\"";
			db.execSQL("UPDATE " + table + " SET "
					+ field + "="
					+ field + "+"
					+ extras.getInt("increment"));
			result = true;
		} catch (Exception e) {
			Log.e("FLocker.Database", "Excution of method increase failed",
					e);
			result = false;
		}
		return result;
	}

	private static final String METHOD_GETSETTING = "getSetting";
	private static final String METHOD_PUTSETTING = "putSetting";

	/**
	 * Returns null for any method name it does not recognise, and otherwise a Bundle. "getSetting"
	 * leaves out the "value" key when the row does not exist. "putSetting" reports whether
	 * bulkInsert counted a change.
	 */
	@Override
	public Bundle call(final String method, final String arg,
			final Bundle extras) {
		if (METHOD_INCREASE.equals(method)) {
			Bundle result = new Bundle();
			result.putBoolean("result", increaseField(extras));
			return result;
		} else if (METHOD_GETSETTING.equals(method)) {
			Bundle result = new Bundle();
			final Cursor cursor = query(Uri.withAppendedPath(
					SettingsTable.CONTENT_URI, arg), new String[] { "value" },
					null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						result.putString("value", cursor.getString(0));
					}
				} finally {
					cursor.close();
				}
			}
			return result;
		} else if (METHOD_PUTSETTING.equals(method)) {
			// The two update_on_insert_failure keys make insert retry as an update where name
			// equals arg, so writing an existing setting replaces its value.
			final ContentValues value = new ContentValues();
			value.put("name", arg);
			value.put("value", extras.getString("value"));
			value.put("update_on_insert_failure", true);
			value.put("update_on_insert_failure_key", "name");
			Bundle result = new Bundle();
			result.putBoolean("result", bulkInsert(SettingsTable.CONTENT_URI,
					new ContentValues[] { value }) > 0);
			return result;
		}
		return null;
	}

	@Override
	public int delete(final Uri uri, final String whereClause,
			final String[] whereArgs) {
		final int code = matchUri(uri);
		int result = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (code < tableNames.length) {
			try {
				int count = db.delete(tableNames[code], whereClause, whereArgs);
				if (12 == code && count > 0) {
					bumpSettingsVersion();
				}
				result = count;
			} catch (Exception e) {
				Log.d("FLocker.Database", "delete from " + tableNames[code]
						+ " where " + whereClause + " " + whereArgs
						+ " failed: ", e);
			}
		} else {
			// Row-code key columns: 16 and 27 use name, 17 scene_id, 19 ad_id, 21 and 23 msg_id,
			// 22 obj_id, 24 code, 26 text, 29 app_id, and every other row code uses _id.
			String keyColumn = "_id";
			String keyValue = uri.getLastPathSegment();
			boolean withQuote = true;
			switch (code) {
			case 16:
				keyColumn = "name";
				break;
			case 17:
				keyColumn = "scene_id";
				withQuote = false;
				break;
			case 19:
				keyColumn = "ad_id";
				withQuote = false;
				break;
			case 21:
				keyColumn = "msg_id";
				withQuote = false;
				break;
			case 22:
				keyColumn = "obj_id";
				withQuote = false;
				break;
			case 23:
				keyColumn = "msg_id";
				withQuote = false;
				break;
			case 24:
				keyColumn = "code";
				withQuote = false;
				break;
			case 26:
				keyColumn = "text";
				break;
			case 27:
				keyColumn = "name";
				break;
			case 29:
				keyColumn = "app_id";
				withQuote = false;
				break;
			default:
				withQuote = false;
				break;
			}
			// A key that is not all digits is always quoted, so "res/12" yields _id = 12, while
			// "role/abc" yields name = 'abc'.
			if (!withQuote && !TextUtils.isDigitsOnly(keyValue)) {
				withQuote = true;
			}
			// A caller's clause is joined to the key test with AND, so both must hold, and
			// whereArgs still fill only the caller's placeholders.
			String keyWhere = (TextUtils.isEmpty(whereClause)) ? (keyColumn + " = " + (withQuote ? DatabaseUtils.sqlEscapeString(keyValue)
					: keyValue))
					: (whereClause + " AND " + keyColumn + " = " + (withQuote ? DatabaseUtils.sqlEscapeString(keyValue)
							: keyValue));
			try {
				int count = db.delete(tableNames[code - tableNames.length], keyWhere,
						whereArgs);
				if (27 == code && count > 0) {
					bumpSettingsVersion();
				}
				result = count;
			} catch (Exception e) {
				Log.d("FLocker.Database", "delete from "
						+ tableNames[code - tableNames.length] + " where " + keyWhere
						+ " " + whereArgs + " failed: ", e);
			}
		}
		return result;
	}

	/**
	 * Row codes map back to their table with code % 15; for example, code 27 gives 27 % 15 = 12,
	 * and so the settings item type.
	 */
	@Override
	public String getType(final Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/com.telmerex.flocker.provider.role";
		default:
			final int code = matchUri(uri);
			return (code < tableNames.length ? "vnd.android.cursor.dir/"
					: "vnd.android.cursor.item/")
					+ "com.telmerex.flocker.provider."
					+ tableNames[code % tableNames.length];
		}
	}

	/**
	 * The table is indexed by the raw code, so only collection URIs (codes 0 to 14) name a table
	 * here. The returned URI ends in the new row id, or in the key value when the fallback update
	 * ran, and is null if neither wrote a row.
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		final int code = matchUri(uri);
		Uri result = null;
		boolean update_on_insert_failure = false;
		String update_on_insert_failure_key_name = null;
		String update_on_insert_failure_key_value = null;
		// Both control keys are removed before the insert so they are not written as columns. The
		// key value is read first; for example, with key name "name" it is the row's name.
		if (values.containsKey("update_on_insert_failure")) {
			update_on_insert_failure = values
					.getAsBoolean("update_on_insert_failure");
			values.remove("update_on_insert_failure");
			update_on_insert_failure_key_name = values
					.getAsString("update_on_insert_failure_key");
			update_on_insert_failure_key_value = values
					.getAsString(update_on_insert_failure_key_name);
			values.remove("update_on_insert_failure_key");
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			try {
				long rowId = db.insert(tableNames[code], "_id", values);
				// SQLiteDatabase.insert returns -1 when the row is rejected, so a rejected insert
				// does not reach the return and falls through to the update below.
				if (rowId > 0) {
					if (12 == code) {
						bumpSettingsVersion();
					}
					// 构建URI，返回该uri数据
					return uri.buildUpon().appendPath(String.valueOf(rowId))
							.build();
				}
			} catch (Exception e) {
				Log.d("FLocker.Database", "insert into " + tableNames[code]
						+ " failed: ", e);
			}
			// The update reuses the same values and matches rows where the named key column equals
			// the saved key value; a missing key name or value skips it.
			if (update_on_insert_failure
					&& !TextUtils.isEmpty(update_on_insert_failure_key_name)
					&& !TextUtils.isEmpty(update_on_insert_failure_key_value)) {
				try {
					if (db.update(tableNames[code], values,
							update_on_insert_failure_key_name + "=?",
							new String[] { update_on_insert_failure_key_value }) > 0) {
						if (12 == code) {
							bumpSettingsVersion();
						}
						result = uri.buildUpon()
								.appendPath(update_on_insert_failure_key_value)
								.build();
					}
				} catch (Exception e) {
					Log.d("FLocker.Database", "update " + tableNames[code]
							+ " failed: ", e);
				}
			}
		}
		return result;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Returns a cursor that may be null when the SQL fails. Observers registered on the
	 * notification URI are only told of changes by bulkInsert's notifyChange calls in this class.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {
		final int code = matchUri(uri);
		Cursor c = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db == null) {
			// With no database, an empty cursor with the requested columns, or just _id, is
			// returned rather than null.
			c = new MatrixCursor(projection == null ? new String[] { "_id" }
					: projection,
					1);
		} else {
			if (code < tableNames.length) {
				// Whole-table reads default to ascending _id order; single-row reads pass
				// sortOrder through unchanged.
				String orderBy = TextUtils.isEmpty(sortOrder) ? "_id ASC"
						: sortOrder;
				try {
					c = db.query(tableNames[code], projection, selection,
							selectionArgs, null, null, orderBy);
				} catch (Exception e) {
					Log.d("FLocker.Database", "select from " + tableNames[code]
							+ " where " + selection + " " + selectionArgs
							+ " failed: ", e);
				}
			} else {
				String keyColumn = "_id";
				String keyValue = uri.getLastPathSegment();
				// Unlike delete and update, the key starts unquoted and only name and text keys
				// are quoted up front; the digits check below gives the same result for every
				// code.
				boolean withQuote = false;
				switch (code) {
				case 16:
					keyColumn = "name";
					withQuote = true;
					break;
				case 17:
					keyColumn = "scene_id";
					break;
				case 19:
					keyColumn = "ad_id";
					break;
				case 21:
					keyColumn = "msg_id";
					break;
				case 22:
					keyColumn = "obj_id";
					break;
				case 23:
					keyColumn = "msg_id";
					break;
				case 24:
					keyColumn = "code";
					break;
				case 26:
					keyColumn = "text";
					withQuote = true;
					break;
				case 27:
					keyColumn = "name";
					withQuote = true;
					break;
				case 29:
					keyColumn = "app_id";
					break;
				default:
					break;
				}
				if (!withQuote && !TextUtils.isDigitsOnly(keyValue)) {
					withQuote = true;
				}
				String keyWhere = (TextUtils.isEmpty(selection)) ? (keyColumn + " = " + (withQuote ? DatabaseUtils.sqlEscapeString(keyValue)
						: keyValue))
						: (selection + " AND " + keyColumn + " = " + (withQuote ? DatabaseUtils.sqlEscapeString(keyValue)
								: keyValue));
				try {
					c = db.query(tableNames[code - tableNames.length],
							projection, keyWhere, selectionArgs, null, null, sortOrder);
				} catch (Exception e) {
					Log.d("FLocker.Database", "update "
							+ tableNames[code - tableNames.length] + " where "
							+ keyWhere + " " + selectionArgs + " failed: ", e);
				}
			}
			// Ties the cursor to the requested URI so a notifyChange on it makes the cursor report
			// a change.
			if (c != null) {
				c.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		return c;
	}

	/**
	 * Row URIs use the same key-column and quoting rules as delete. The settings counter advances
	 * only when at least one row changed.
	 */
	@Override
	public int update(final Uri uri, final ContentValues values,
			final String where, final String[] whereArgs) {
		final int code = matchUri(uri);
		int result = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (code < tableNames.length) {
			try {
				int count = db.update(tableNames[code], values, where, whereArgs);
				if (12 == code && count > 0) {
					bumpSettingsVersion();
				}
				result = count;
			} catch (Exception e) {
				Log.d("FLocker.Database", "update " + tableNames[code]
						+ " where " + where + " " + whereArgs + " failed: ", e);
			}
		} else {
			String keyColumn = "_id";
			String keyValue = uri.getLastPathSegment();
			boolean withQuote = true;
			switch (code) {
			case 16:
				keyColumn = "name";
				break;
			case 17:
				keyColumn = "scene_id";
				withQuote = false;
				break;
			case 19:
				keyColumn = "ad_id";
				withQuote = false;
				break;
			case 21:
				keyColumn = "msg_id";
				withQuote = false;
				break;
			case 22:
				keyColumn = "obj_id";
				withQuote = false;
				break;
			case 23:
				keyColumn = "msg_id";
				withQuote = false;
				break;
			case 24:
				keyColumn = "code";
				withQuote = false;
				break;
			case 25:
				// no values: bump the saying's counter
				if (values == null || values.size() == 0) {
					try {
						// "#" ensures the segment is digits. The method reports 1 whether or not a
						// row with that _id exists, and 0 if the SQL throws.
						db.execSQL("UPDATE saying SET NUM=NUM+1 WHERE _id="
								+ uri.getLastPathSegment());
						return 1;
					} catch (Exception e) {
						return result;
					}
				}
				withQuote = false;
				break;
			case 26:
				keyColumn = "text";
				break;
			case 27:
				keyColumn = "name";
				break;
			case 29:
				keyColumn = "app_id";
				withQuote = false;
				break;
			default:
				withQuote = false;
				break;
			}
			// With a non-empty ContentValues, a saying row falls through here and is updated by
			// _id like the default tables.
			if (!withQuote && !TextUtils.isDigitsOnly(keyValue)) {
				withQuote = true;
			}
			String keyWhere = (TextUtils.isEmpty(where)) ? (keyColumn + " = " + (withQuote ? DatabaseUtils.sqlEscapeString(keyValue)
					: keyValue))
					: (where + " AND " + keyColumn + " = " + (withQuote ? DatabaseUtils.sqlEscapeString(keyValue)
							: keyValue));
			try {
				int count = db.update(tableNames[code - tableNames.length],
						values, keyWhere, whereArgs);
				if (27 == code && count > 0) {
					bumpSettingsVersion();
				}
				result = count;
			} catch (Exception e) {
				Log.d("FLocker.Database", "update "
						+ tableNames[code - tableNames.length] + " where " + keyWhere
						+ " " + whereArgs + " failed: ", e);
			}
		}
		return result;
	}
}
