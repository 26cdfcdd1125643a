/*
 * Writes a version 17 database by hand with raw SQL, one row in each of the channel, favourite and
 * programme tables. It then opens the same file through DbOpenHelper, which has to upgrade it to
 * version 18. Afterwards it checks which rows survive and how the channel columns look.
 */
package cz.alrino.android.tvprogram.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import cz.alrino.android.tvprogram.host.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The schema's upgrade: a version 17 database keeps its channels and favourites and gets the new
 * channel columns; the programme tables are made anew.
 */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class DbOpenHelperTest {

	@Test
	public void upgradeFrom17KeepsChannelsAndFavouritesAndAddsNumbers() {
		Context context = RuntimeEnvironment.getApplication();
		// This is the file that getWritableDatabase is expected to find. It must already hold
		// version 17 there, or the helper would create a fresh database and no upgrade would run.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("tvprogram.db"), null);
		old.execSQL("CREATE TABLE channel (id INTEGER PRIMARY KEY, name TEXT, image TEXT, country TEXT, category TEXT, favorite INTEGER NOT NULL DEFAULT 0, recordable INTEGER DEFAULT 0, version INTEGER DEFAULT 0, created TIMESTAMP DEFAULT 0)");
		old.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, pname TEXT, channel TEXT, channel_id INTEGER DEFAULT NULL, start INTEGER, repeat INTEGER NOT NULL DEFAULT 0, comment TEXT, priority INTEGER DEFAULT 0)");
		old.execSQL("CREATE TABLE program (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, channel_id INTEGER, start INTEGER, end INTEGER)");
		old.execSQL("CREATE TABLE program_updates (id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, date TEXT)");
		// Favourite 3 and version 5 are not the column defaults, so the checks can tell a kept
		// value from a default. The favourite must survive, while the version is expected to drop
		// to 0.
		old.execSQL("INSERT INTO channel (id, name, favorite, version) VALUES (?, ?, ?, ?)", new Object[] {2, "Dvojka", 3, 5});
		old.execSQL("INSERT INTO favorite (pname, channel_id, start) VALUES (?, ?, ?)", new Object[] {"Četníci", 2, 1000});
		// One programme row is enough: a count of zero after the upgrade then shows the table was
		// rebuilt rather than carried over.
		old.execSQL("INSERT INTO program (date, channel_id, start, end) VALUES (?, ?, ?, ?)", new Object[] {"2026-01-01", 2, 1000, 2000});
		// setVersion writes SQLite's user_version. SQLiteOpenHelper compares it with its own
		// version to decide whether to upgrade.
		old.setVersion(17);
		// Closed here so the helper's connection is the only one open on the file when the upgrade
		// runs.
		old.close();

		SQLiteDatabase db = new DbOpenHelper(context).getWritableDatabase();
		assertEquals(18, db.getVersion());
		try (Cursor c = db.rawQuery("SELECT name, favorite, version, numbers, number FROM channel", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Dvojka", c.getString(0));
			assertEquals(3, c.getInt(1));
			assertEquals(0, c.getInt(2)); // marked old: the channel list is loaded again
			// The numbers column is new, so the kept row reads NULL there.
			assertTrue(c.isNull(3));
			assertEquals(0, c.getInt(4));
		}
		try (Cursor c = db.rawQuery("SELECT pname, channel_id FROM favorite", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Četníci", c.getString(0));
			assertEquals(2, c.getInt(1));
		}
		try (Cursor c = db.rawQuery("SELECT count(*) FROM program", null)) { // made anew
			assertTrue(c.moveToFirst());
			assertEquals(0, c.getInt(0));
		}
	}
}
