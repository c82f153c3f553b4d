/*
 * Keeps the app's SQLite history table and copies it to and from a tab-separated UTF-16 file in
 * external storage. The constructor opens balance.db at LATEST_CDB_VERSION, and the platform calls
 * onCreate for a new database or onUpgrade for an older one, so both paths must end at the same
 * schema. exportBackup writes fifteen columns per row, and importBackup reads that layout back,
 * rebuilding the year, month, day, minus and plus columns. Both return status codes that
 * BalanceExportTask and BalanceImportTask pass on.
 */
package com.Dorroria.cluBalance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public final class BalanceDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this makes the platform call onUpgrade with the stored version, so a new schema step
	 * needs a matching oldVersion block there and the same change in onCreate.
	 */
	private static final int LATEST_CDB_VERSION = 8;
	
	public BalanceDatabase(Context context) {
		super(context, "balance.db", null, LATEST_CDB_VERSION);
	}
	
	/**
	 * Returns 0 on success, 2 when external storage can't be written and 3 when anything in the
	 * export throws; an existing backup file is overwritten.
	 */
	public static int exportBackup(Context context) {
		File dir = Environment.getExternalStorageDirectory();
		
		if (dir.canWrite()) {
			FileOutputStream fileOut = null;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				fileOut =
					new FileOutputStream(dir.getAbsoluteFile() + "/balance_backup.dat");
				OutputStreamWriter streamWriter = new OutputStreamWriter(fileOut, "UTF-16");
				BalanceDatabase cdb = new BalanceDatabase(context);
				db = cdb.getReadableDatabase();
				// The column order is the file's field order: the cursor indices below and the
				// token indices in importBackup both depend on it. Derived columns are left out
				// because import recomputes them.
				cursor = db.query("history",
					new String[] {
						"time",
						"sim_serial",
						"action",
						"raw_message",
						"balance",
						"last_price",
						"today_price",
						"month_price",
						"year_price",
						"total_price",
						"today_plus",
						"month_plus",
						"year_plus",
						"total_plus",
						"sms_time"
					},
					null, null, null, null, null);
				
				while (cursor.moveToNext()) {
					streamWriter.write(Long.toString(cursor.getLong(0)) + "\t");
					// Tabs and line breaks inside the text columns become spaces, so each row
					// stays one line of 15 fields. A NULL text, as in rows from before sim_serial
					// existed, is written empty.
					for (int i = 1; i <= 3; i++)
						streamWriter.write((cursor.isNull(i) ? "" : cursor.getString(i).replace('\t', ' ').replace('\r', ' ').replace('\n', ' ')) + "\t");
					for (int i = 4; i <= 13; i++)
						streamWriter.write(Float.toString(cursor.getFloat(i)) + "\t");
					// sms_time ends the row with \r\n; import stores nothing for a 0 here, so a
					// row whose value reads as 0 comes back with sms_time NULL.
					streamWriter.write(Long.toString(cursor.getLong(14)) + "\r\n");
				}
				
				cursor.close();
				db.close();
				streamWriter.close();
			} catch (Exception ex) {
				// A failed export still lets go of the file, the cursor and the database.
				if (cursor != null)
					cursor.close();
				if (db != null && db.isOpen())
					db.close();
				try {
					if (fileOut != null)
						fileOut.close();
				} catch (Exception closeEx) {
				}
				return 3;
			}
		} else {
			return 2;
		}
		
		return 0;
	}
	
	/**
	 * Replaces all history with the backup file's contents. Returns 1 on success, 2 if the
	 * directory is unreadable, 5 if the file is missing and 4 on any other exception, which
	 * leaves history as it was.
	 */
	public static int importBackup(Context context) {
		File dir = Environment.getExternalStorageDirectory();
		
		if (dir.canRead()) {
			BufferedReader reader = null;
			SQLiteDatabase db = null;
			try {
				FileInputStream fileIn =
					new FileInputStream(dir.getAbsoluteFile() + "/balance_backup.dat");
				InputStreamReader streamReader = new InputStreamReader(fileIn, "UTF-16");
				reader = new BufferedReader(streamReader);
				StringBuffer sb = new StringBuffer();
				int read;
				
				BalanceDatabase cdb = new BalanceDatabase(context);
				db = cdb.getWritableDatabase();
				// History is emptied and refilled in one transaction, so a failure partway leaves
				// it as it was.
				db.beginTransaction();
				db.delete("history", null, null);
				
				// Reading one character at a time, \n ends a row and \r is dropped, so the \r\n
				// endings written by export split cleanly; text after the last \n is never parsed.
				while ((read = reader.read()) >= 0) {
					if (read == '\n') {
						String[] tokens = sb.toString().split("\t");
						
						// Lines with fewer than 14 fields are skipped; the 15th field, sms_time,
						// is optional.
						if (tokens.length >= 14) {
							ContentValues values = new ContentValues();
							long time = Long.parseLong(tokens[0]);
							Calendar cal = Calendar.getInstance();
							// year, month and day come from time in the device's default time
							// zone; Calendar.MONTH is zero-based, so a row from March stores month
							// 2.
							cal.setTimeInMillis(time);
							
							values.put("time", time);
							values.put("year", cal.get(Calendar.YEAR));
							values.put("month", cal.get(Calendar.MONTH));
							values.put("day", cal.get(Calendar.DAY_OF_MONTH));
							values.put("sim_serial", tokens[1]);
							values.put("action", tokens[2]);
							values.put("raw_message", tokens[3]);
							
							values.put("balance", Float.parseFloat(tokens[4]));
							float lp = Float.parseFloat(tokens[5]);
							values.put("last_price", lp);
							// last_price is split by sign: -1.5 stores minus -1.5 and plus 0,
							// while 2.0 stores minus 0 and plus 2.0.
							values.put("minus", lp < 0.0f ? lp : 0.0f);
							values.put("plus", lp > 0.0f ? lp : 0.0f);
							values.put("today_price", Float.parseFloat(tokens[6]));
							values.put("month_price", Float.parseFloat(tokens[7]));
							values.put("year_price", Float.parseFloat(tokens[8]));
							values.put("total_price", Float.parseFloat(tokens[9]));
							values.put("today_plus", Float.parseFloat(tokens[10]));
							values.put("month_plus", Float.parseFloat(tokens[11]));
							values.put("year_plus", Float.parseFloat(tokens[12]));
							values.put("total_plus", Float.parseFloat(tokens[13]));
							
							// A 0 is left NULL so that many rows without an SMS time fit the
							// unique sms_time index, which in SQLite allows repeated NULLs but
							// only one 0.
							if ((tokens.length >= 15) && !(tokens[14].equals("0")))
								values.put("sms_time", Long.parseLong(tokens[14]));
							
							// SQLiteDatabase.insert returns -1 instead of throwing on a constraint
							// failure, so a row whose time repeats an earlier one is skipped and
							// the import goes on.
							db.insert("history", null, values);
						}
						
						sb = new StringBuffer();
					} else if (read != '\r') {
						sb.append((char)read);
					}
				}
				
				// Marking success before endTransaction is what commits the delete and the inserts
				// together.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				reader.close();
				
				MainActivity.refreshFromHistory(context, false);
			} catch (FileNotFoundException ex) {
				return 5;
			} catch (Exception ex) {
				// A failed import rolls back and still lets go of the file and the database.
				if (db != null && db.isOpen()) {
					if (db.inTransaction())
						db.endTransaction();
					db.close();
				}
				try {
					if (reader != null)
						reader.close();
				} catch (Exception closeEx) {
				}
				return 4;
			}
		} else {
			return 2;
		}
		
		return 1;
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// time and sms_time each get a unique index below; year, month and day repeat parts of
		// time in separately indexed columns, and minus and plus hold the sign-split last_price.
		db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"time INTEGER, " +
			"sms_time INTEGER, " +
			"year INTEGER, " +
			"month INTEGER, " +
			"day INTEGER, " +
			"sim_serial VARCHAR(30), " +
			"action VARCHAR(30), " +
			"raw_message VARCHAR(255), " +
			"balance REAL, " +
			"last_price REAL, " +
			"minus REAL, " +
			"plus REAL, " +
			"today_price REAL, " +
			"month_price REAL, " +
			"year_price REAL, " +
			"total_price REAL, " +
			"today_plus REAL, " +
			"month_plus REAL, " +
			"year_plus REAL, " +
			"total_plus REAL);");
		db.execSQL("CREATE UNIQUE INDEX time ON history (time ASC)");
		db.execSQL("CREATE UNIQUE INDEX sms_time ON history (sms_time)");
		db.execSQL("CREATE INDEX year ON history (year)");
		db.execSQL("CREATE INDEX month ON history (month)");
		db.execSQL("CREATE INDEX day ON history (day)");
		db.execSQL("CREATE INDEX sim_serial ON history (sim_serial)");
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are cumulative: each block runs when the old version is at or below its number, so
		// upgrading from version 3 runs the blocks for 3 through 7 in order.
		if (oldVersion <= 1) {
			db.execSQL("ALTER TABLE history ADD COLUMN year INTEGER");
			db.execSQL("ALTER TABLE history ADD COLUMN month INTEGER");
			db.execSQL("ALTER TABLE history ADD COLUMN day INTEGER");
		}
		if (oldVersion <= 2) {
			db.execSQL("ALTER TABLE history ADD COLUMN sim_serial VARCHAR(30)");
		}
		if (oldVersion <= 3) {
			db.execSQL("ALTER TABLE history ADD COLUMN minus REAL");
			db.execSQL("ALTER TABLE history ADD COLUMN plus REAL");
		}
		if (oldVersion <= 4) {
			db.execSQL("CREATE INDEX year ON history (year)");
			db.execSQL("CREATE INDEX month ON history (month)");
			db.execSQL("CREATE INDEX day ON history (day)");
		}
		if (oldVersion <= 5) {
			db.execSQL("CREATE UNIQUE INDEX time ON history (time ASC)");
		}
		if (oldVersion <= 6) {
			db.execSQL("CREATE INDEX sim_serial ON history (sim_serial)");
		}
		if (oldVersion <= 7) {
			// Because the exception is caught, onUpgrade returns normally and the platform still
			// records the new version even if this step fails.
			try {
				db.execSQL("ALTER TABLE history ADD COLUMN sms_time INTEGER");
				db.execSQL("CREATE UNIQUE INDEX sms_time ON history (sms_time)");
			} catch (Exception ex) {
				//Errors here are ignored.
			}
		}
	}
}
