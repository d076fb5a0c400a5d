/*
 * Exercises the content provider through a ContentResolver, with a freshly registered provider
 * before each test. Rows are written through insert, bulkInsert or call, then read back with
 * query. A path's first segment names a table, and a second segment picks a row by a key value, as
 * role/hero does by name. The helpers build URIs, build ContentValues from name/value pairs, and
 * dump a column as a comma-joined string, so the assertions compare plain strings.
 */
package com.telmerex.flocker.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockscreenProvideruefachampionsleagueTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		// The tests expect row ids to restart at 1 in each test, as the role/1 and _id 2
		// assertions show.
		Robolectric.setupContentProvider(LockscreenProvideruefachampionsleague.class);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * An empty path gives the bare provider URI that the call tests pass.
	 */
	private static Uri uri(final String path) {
		return Uri.withAppendedPath(
				Uri.parse("content://com.qigame.lock.uefachampionsleague"), path);
	}

	/**
	 * Pairs are read as name, value, name, value, and every value is stored as a String, such as
	 * ad_id "7". An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static ContentValues values(final String... pairs) {
		final ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	// the given column of each row, joined by commas
	private String column(final Uri uri, final String column) {
		// Only the one column is projected. When no row matches, the result is an empty string, as
		// for newpopapp/abc.
		final Cursor cursor = resolver.query(uri, new String[] { column },
				null, null, null);
		final StringBuilder rows = new StringBuilder();
		try {
			while (cursor.moveToNext()) {
				// A comma goes before every row except the first. A null column value appends
				// "null".
				rows.append(rows.length() == 0 ? "" : ",").append(cursor.getString(0));
			}
		} finally {
			// Closed in finally, so the cursor is released even when a read throws.
			cursor.close();
		}
		return rows.toString();
	}

	private long settingsVersion() {
		// Reads the system setting that settings writes are expected to raise, with 0 when it is
		// absent.
		return Settings.System.getLong(resolver, "flocker_settings_version", 0);
	}

	@Test
	public void insertAnswersRowUriAndReplacesSettingOnFailure() {
		// The first role row gets _id 1, so the answer is role/1.
		assertEquals(uri("role/1"), resolver.insert(uri("role"), values("name", "hero")));
		resolver.insert(uri("settings"), values("name", "theme", "value", "dark"));
		// A second theme breaks the UNIQUE constraint on settings.name, so insert answers null.
		assertNull(resolver.insert(uri("settings"), values("name", "theme", "value", "red")));
		// With update_on_insert_failure set, the failed insert becomes an update keyed by the
		// column named in update_on_insert_failure_key. The answer ends in that key's value,
		// theme, rather than an _id.
		assertEquals(uri("settings/theme"), resolver.insert(uri("settings"),
				values("name", "theme", "value", "light", "update_on_insert_failure",
						"true", "update_on_insert_failure_key", "name")));
		assertEquals("light", column(uri("settings/theme"), "value"));
	}

	@Test
	public void queryReadsTableAndRowByKey() {
		resolver.insert(uri("role"), values("name", "hero"));
		resolver.insert(uri("role"), values("name", "o'neil"));
		assertEquals("hero,o'neil", column(uri("role"), "name"));
		// The apostrophe in the key must not break the lookup. o'neil was inserted second, so its
		// _id is 2.
		assertEquals("2", column(uri("role/o'neil"), "_id"));
	}

	@Test
	public void updateChangesRowAndCountsSaying() {
		resolver.insert(uri("role"), values("name", "hero"));
		resolver.insert(uri("role"), values("name", "sidekick"));
		assertEquals(1, resolver.update(uri("role/hero"), values("name", "villain"), null, null));
		assertEquals("villain,sidekick", column(uri("role"), "name"));
		resolver.insert(uri("saying"), values());
		// An update with no values still counts one row, and NUM goes from its default 0 to 1.
		assertEquals(1, resolver.update(uri("saying/1"), new ContentValues(), null, null));
		assertEquals("1", column(uri("saying/1"), "NUM"));
	}

	@Test
	public void deleteRemovesRowByKey() {
		resolver.insert(uri("ad"), values("ad_id", "7"));
		resolver.insert(uri("ad"), values("ad_id", "8"));
		// ad/7 selects by ad_id rather than _id: there is no _id 7, yet one row is removed.
		assertEquals(1, resolver.delete(uri("ad/7"), null, null));
		assertEquals("8", column(uri("ad"), "ad_id"));
	}

	@Test
	public void bulkInsertStoresAndRemovesSettings() {
		final long before = settingsVersion();
		assertEquals(2, resolver.bulkInsert(uri("settings"), new ContentValues[] {
				values("name", "a", "value", "1"), values("name", "b", "value", "2") }));
		// A value set holding only a name removes that setting and still counts as one row, so
		// only b remains.
		assertEquals(1, resolver.bulkInsert(uri("settings"),
				new ContentValues[] { values("name", "a") }));
		assertEquals("b", column(uri("settings"), "name"));
		assertTrue(settingsVersion() > before);
	}

	private boolean increase(final String table, final String field) {
		final Bundle extras = new Bundle();
		extras.putString("table", table);
		extras.putString("field", field);
		extras.putInt("increment", 2);
		// The table, field and increment travel in extras, and result tells whether the column was
		// raised.
		return resolver.call(uri(""), "increase", null, extras).getBoolean("result");
	}

	@Test
	public void callIncreaseAddsToColumnOfKnownTableOnly() {
		resolver.insert(uri("saying"), values("NUM", "3"));
		// The lower-case field still matches the column NUM, so 3 + 2 = 5.
		assertTrue(increase("saying", "num"));
		assertEquals("5", column(uri("saying"), "NUM"));
		// An unknown table or column answers false instead of throwing.
		assertFalse(increase("nothing", "num"));
		assertFalse(increase("saying", "nothing"));
	}

	@Test
	public void callPutSettingReplacesAndGetSettingReadsIt() {
		final Bundle extras = new Bundle();
		extras.putString("value", "dark");
		// The setting name goes in arg and its value in extras. The second call overwrites the
		// first instead of failing on the UNIQUE name.
		assertTrue(resolver.call(uri(""), "putSetting", "theme", extras).getBoolean("result"));
		extras.putString("value", "light");
		assertTrue(resolver.call(uri(""), "putSetting", "theme", extras).getBoolean("result"));
		assertEquals("light", resolver.call(uri(""), "getSetting", "theme", null).getString("value"));
		// A missing setting answers a Bundle without a value key, not null.
		assertFalse(resolver.call(uri(""), "getSetting", "font", null).containsKey("value"));
	}

	@Test
	public void queryReadsNewpopappRowByAppId() {
		resolver.insert(uri("newpopapp"), values("app_id", "7"));
		resolver.insert(uri("newpopapp"), values("app_id", "9"));
		// newpopapp/9 matches app_id 9 in the second row, so _id is 2. A non-numeric key matches
		// nothing and gives an empty string, not an error.
		assertEquals("2", column(uri("newpopapp/9"), "_id"));
		assertEquals("", column(uri("newpopapp/abc"), "_id"));
	}

	@Test
	public void getTypeNamesRoleAndUnknownUriThrows() {
		// A table path yields the dir type, with the table name after the provider prefix.
		assertEquals("vnd.android.cursor.dir/com.telmerex.flocker.provider.role",
				resolver.getType(uri("role")));
		// An unknown table makes the resolver's query throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> resolver.query(uri("nothing"), null, null, null, null));
	}
}
