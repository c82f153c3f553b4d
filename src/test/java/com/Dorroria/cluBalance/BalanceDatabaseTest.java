/*
 * Tests BalanceDatabase through two paths: the settings screen's backup export and import, and an
 * upgrade of a version 1 database file. row() builds full rows, dump() turns rows or the schema
 * into comparable text, and answer() drives one settings entry through its confirm dialog to the
 * final message of the backup thread. The backup test covers a missing file, a file that fails to
 * read, a round trip and rows with NULL columns. The upgrade test compares the upgraded schema
 * with one made by onCreate and checks that the old row survives.
 */
package com.Dorroria.cluBalance;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BalanceDatabaseTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private SQLiteDatabase db() {
		// Each call opens a new helper on the same database file, so all calls see the same rows.
		return new BalanceDatabase(app).getWritableDatabase();
	}

	/** A row as SmsReceiver stores it. */
	private static ContentValues row(long time, String sim, String message, Long smsTime) {
		ContentValues values = new ContentValues();
		// All eleven amount columns get -1.5, which a float holds exactly, so a value restored
		// from the backup compares equal as text.
		for (String key : "balance last_price minus today_price month_price year_price total_price today_plus month_plus year_plus total_plus".split(" "))
			values.put(key, -1.5f);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		values.put("year", day.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so January is stored as 0.
		values.put("month", day.get(Calendar.MONTH));
		values.put("day", day.get(Calendar.DAY_OF_MONTH));
		values.put("time", time);
		values.put("sim_serial", sim);
		values.put("action", "manual");
		values.put("raw_message", message);
		values.put("plus", 0f);
		// A null smsTime leaves the sms_time column NULL.
		values.put("sms_time", smsTime);
		return values;
	}

	/** Every column but _id of every row, in time order, or the schema when sql is true. */
	private static String dump(SQLiteDatabase db, boolean sql) {
		// With sql true, each table column is listed as its name joined to its type, followed by
		// the SQL of each index. Both databases run the same query, so their outputs are compared
		// line by line.
		Cursor c = db.rawQuery(sql ? "SELECT name || type FROM pragma_table_info('history') UNION "
			+ "SELECT sql FROM sqlite_master WHERE type = 'index' AND sql NOT NULL" : "SELECT * FROM history ORDER BY time", null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext())
			for (int i = sql ? 0 : 1; i < c.getColumnCount(); i++)
				out.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
		c.close();
		return out.toString();
	}

	/** Clicks the settings entry, answers yes and waits for the backup thread's message dialog. */
	private static String answer(Preferences settings, String key) throws InterruptedException {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Waits at most 200 polls of 50 ms, 10 seconds in all, while the progress dialog of the
		// backup thread is still the latest dialog.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void backupExportThenImportRestoresHistory() throws Exception {
		File backup = new File(Environment.getExternalStorageDirectory(), "balance_backup.dat");
		// Deleting the file first makes the first import hit the file-not-found case.
		backup.delete();
		db().insert("history", null, row(1000L, "sim1", "Balance 12.50", 900L));
		// This row has no SMS time, so a NULL must survive the round trip.
		db().insert("history", null, row(2000L, "sim1", "Balance 11", null));
		String before = dump(db(), false);
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		assertEquals(app.getString(R.string.sd_card_backup_file_not_found), answer(settings, "backup_import"));
		assertEquals(before, dump(db(), false));
		// a file that fails partway leaves history as it was
		Files.write(backup.toPath(), ("x" + "\t0".repeat(13) + "\n").getBytes("UTF-16"));
		assertEquals(app.getString(R.string.sd_card_error_read), answer(settings, "backup_import"));
		assertEquals(before, dump(db(), false));
		assertEquals(app.getString(R.string.settings_backup_export_ok), answer(settings, "backup_export"));
		// History is emptied before the import, so matching rows afterwards can only come from the
		// backup file.
		db().delete("history", null, null);
		assertEquals(app.getString(R.string.settings_backup_import_ok), answer(settings, "backup_import"));
		assertEquals(before, dump(db(), false));

		// rows from before sim_serial existed have it NULL
		db().insert("history", null, row(3000L, null, null, null));
		assertEquals(app.getString(R.string.settings_backup_export_ok), answer(settings, "backup_export"));
		assertEquals(app.getString(R.string.settings_backup_import_ok), answer(settings, "backup_import"));
		// The table held three rows before the import and still holds three after it, so the
		// import replaced the history and did not append to it.
		assertEquals("3", DatabaseUtils.stringForQuery(db(), "SELECT count(*) FROM history", null));
	}

	@Test
	public void upgradeFromVersion1KeepsRows() {
		File file = app.getDatabasePath("balance.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The version 1 table has no sim_serial, year, month, day, minus, plus or sms_time
		// columns.
		old.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, action VARCHAR(30), "
			+ "raw_message VARCHAR(255), balance REAL, last_price REAL, today_price REAL, month_price REAL, year_price REAL, "
			+ "total_price REAL, today_plus REAL, month_plus REAL, year_plus REAL, total_plus REAL)");
		old.execSQL("INSERT INTO history (time, action, raw_message, balance) VALUES (1000, 'manual', 'Balance 7', 7)");
		old.setVersion(1);
		old.close();
		// Opening the file through BalanceDatabase runs the upgrade from version 1.
		SQLiteDatabase db = db();
		// Passing null to create gives an in-memory database, used here only as the reference
		// schema.
		SQLiteDatabase fresh = SQLiteDatabase.create(null);
		new BalanceDatabase(app).onCreate(fresh);
		assertEquals(dump(fresh, true), dump(db, true));
		// Inserting a row that uses all the newer columns must succeed on the upgraded table.
		assertTrue(db.insert("history", null, row(2000L, "sim1", "Balance 5", 1900L)) > 0);
		Cursor c = db.rawQuery("SELECT balance FROM history WHERE time = 1000", null);
		assertTrue(c.moveToFirst());
		// The balance of 7 from the version 1 row must survive the upgrade.
		assertEquals(7f, c.getFloat(0), 0);
	}
}
