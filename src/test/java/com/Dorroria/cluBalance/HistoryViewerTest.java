/*
 * Robolectric tests of the history screens. row inserts records straight into BalanceDatabase's
 * history table, and the viewer, detail, diagram and date range activities are then started with
 * intents and checked through list adapters, dialogs and started intents. setUp makes SIM the
 * current SIM, so rows stored under other serials must never show. pro installs the paid package;
 * without it the viewer shows only today's rows and a demo notice. message, yes and await read and
 * answer the latest AlertDialog and pump the main looper while worker threads finish, and counters
 * reads stored values back to check how a delete rewrites later rows.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12-15 and the date range: history viewer, CSV export, diagram, record detail and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryViewerTest {
	static final String SIM = "8970";
	/**
	 * Both row and counters use this column order, with last_price at index 0 followed by four
	 * price and four plus counters.
	 */
	static final String[] COLS = { "last_price", "today_price", "month_price", "year_price", "total_price",
		"today_plus", "month_plus", "year_plus", "total_plus" };
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("sim_current", SIM).commit();
	}

	/**
	 * clear zeroes every field, including minutes, seconds and milliseconds, so the result is the
	 * exact start of the hour in the default zone. Months are 0-based: at(2024, 0, 10, 10) is 10
	 * January 2024 at 10:00.
	 */
	static long at(int y, int m, int d, int h) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m, d, h, 0);
		return c.getTimeInMillis();
	}

	/** A history row as SmsReceiver stores it; n: the counters after last_price, missing ones 0. */
	long row(String sim, long time, float balance, float price, float... n) {
		// year, month and day are derived from the same time in the default zone, so day and month
		// grouping agrees with the time column.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		ContentValues v = new ContentValues();
		v.put("time", time);
		v.put("year", c.get(Calendar.YEAR));
		v.put("month", c.get(Calendar.MONTH));
		v.put("day", c.get(Calendar.DAY_OF_MONTH));
		v.put("sim_serial", sim);
		v.put("action", "manual");
		v.put("raw_message", "Balance " + balance);
		v.put("balance", balance);
		// The change is split by sign: -10 stores minus -10 and plus 0, while 5 stores minus 0 and
		// plus 5.
		v.put("minus", Math.min(price, 0));
		v.put("plus", Math.max(price, 0));
		for (int i = 0; i < COLS.length; i++)
			v.put(COLS[i], i == 0 ? price : i <= n.length ? n[i - 1] : 0);
		// Each call opens and closes its own connection, so no handle stays open when an activity
		// later opens the database.
		SQLiteDatabase db = new BalanceDatabase(app).getWritableDatabase();
		long id = db.insert("history", null, v);
		db.close();
		return id;
	}

	/** last_price and the counters of row id, null when it is gone. */
	float[] counters(long id) {
		SQLiteDatabase db = new BalanceDatabase(app).getReadableDatabase();
		// The id is concatenated into the selection, which suits the numeric ids that insert
		// returns.
		Cursor c = db.query("history", COLS, "_id = " + id, null, null, null, null);
		float[] r = null;
		// moveToFirst is false once the row is deleted, so the method returns null and a test can
		// assert the row is gone.
		if (c.moveToFirst()) {
			r = new float[COLS.length];
			for (int i = 0; i < r.length; i++)
				r[i] = c.getFloat(i);
		}
		c.close();
		db.close();
		return r;
	}

	void pro() {
		PackageInfo p = new PackageInfo();
		// A package with the PRO_PACKAGE name is registered with the shadow package manager, so
		// the app sees the paid version as installed.
		p.packageName = MainActivity.PRO_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	HistoryViewer viewer(Intent i) {
		// setup drives the activity through create, start and resume, so its list adapter is
		// filled when the test reads it.
		return Robolectric.buildActivity(HistoryViewer.class, i).setup().get();
	}

	Intent list(int type) {
		// The tests use type 1 for a plain row list and 3 for the unpaid today view; clicks in the
		// grouped views lead on to types 4 and 5.
		return new Intent(app, HistoryViewer.class).putExtra("type", type);
	}

	static int count(HistoryViewer v) {
		return v.getListAdapter().getCount();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(HistoryViewer v, int pos, int id) {
		// A null convertView makes the adapter inflate a fresh line, so earlier lines never carry
		// over into the one read.
		View line = v.getListAdapter().getView(pos, null, v.getListView());
		return ((TextView) line.findViewById(id)).getText().toString();
	}

	static Intent click(HistoryViewer v, int pos) {
		ListView l = v.getListView();
		// The viewer answers an item click by starting an activity; getNextStartedActivity hands
		// back and consumes that intent.
		l.performItemClick(null, pos, l.getItemIdAtPosition(pos));
		return shadowOf(v).getNextStartedActivity();
	}

	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as no dialog, so an earlier closed dialog cannot satisfy a
		// later check.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void yes() {
		// Idling after the click runs whatever the handler posted, such as starting a worker
		// thread.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until a worker thread's outcome shows: dialog message, or with 0 the finish. */
	static void await(Activity a, int message) throws InterruptedException {
		// The loop gives up after 1000 rounds of 10 ms, about ten seconds, without failing; the
		// caller's assertions then report a missed outcome. With message 0 it waits for the
		// activity to finish.
		for (int i = 0; i < 1000 && !(message == 0 ? a.isFinishing() : a.getString(message).equals(message())); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	HistoryDetailDialog detail(long id) {
		Intent i = new Intent(app, HistoryDetailDialog.class).putExtra("id", id);
		return Robolectric.buildActivity(HistoryDetailDialog.class, i).setup().get();
	}

	/** Delete, answered yes, until the worker thread has finished the activity. */
	static void delete(HistoryDetailDialog d) throws InterruptedException {
		// The confirmation text is checked before answering, so a delete that skips confirmation
		// fails here.
		d.findViewById(R.id.ButtonHistoryDelete).performClick();
		assertEquals(d.getString(R.string.history_delete_sms_sure), message());
		yes();
		await(d, 0);
	}

	@Test
	public void unpaidShowsTodaysRowsOfTheSimAndTheDemoNotice() {
		Calendar now = Calendar.getInstance();
		// Midnight at the start of today, so offsets of a few seconds put rows just before or
		// after the day boundary.
		long today = at(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0);
		// Only the first row should appear: the zero-change row is hidden, the row one second
		// before midnight is yesterday's, and the last row belongs to another SIM.
		row(SIM, today + 1000, 95, -5);
		row(SIM, today + 2000, 95, 0);
		row(SIM, today - 1000, 100, -1);
		row("other", today + 3000, 50, -2);

		HistoryViewer v = viewer(list(3));
		assertEquals(1, count(v));
		assertEquals("95.00", text(v, 0, R.id.TextViewHistoryBalance));
		// The total line sums the shown changes: here only -5.
		assertEquals("-5.00", text(v, R.id.TextViewHistoryTotalPrice));
		assertEquals(View.VISIBLE, v.findViewById(R.id.LinearLayoutHistoryStats).getVisibility());
		// Without the paid package the demo notice shows on opening, and export shows a second
		// notice instead of exporting.
		assertEquals(v.getString(R.string.demo_info), message());
		shadowOf(v).clickMenuItem(R.id.itemExportToCSV);
		assertEquals(v.getString(R.string.demo_info2), message());
	}

	@Test
	public void paidOpensMonthsThenDaysThenRowsAndTogglesEmptyRows() {
		pro();
		// January holds 0 and -10 on the 10th and +5 on the 12th, and February holds -15, so the
		// top level lists two months. January shows -10 and +5, and the totals are -25 and +5.
		row(SIM, at(2024, 0, 10, 10), 100, 0);
		row(SIM, at(2024, 0, 10, 12), 90, -10);
		row(SIM, at(2024, 0, 12, 10), 95, 5);
		row(SIM, at(2024, 1, 3, 10), 80, -15);
		row("other", at(2024, 0, 11, 10), 10, -7);

		HistoryViewer v = viewer(new Intent(app, HistoryViewer.class));
		assertEquals(2, count(v));
		// A month group label is the month name and the year separated by CRLF.
		assertEquals("January\r\n2024", text(v, 0, R.id.TextViewHistoryGroupDate));
		assertEquals("-10.00", text(v, 0, R.id.TextViewHistoryGroupMinus));
		assertEquals("+5.00", text(v, 0, R.id.TextViewHistoryGroupPlus));
		assertEquals("-25.00", text(v, R.id.TextViewHistoryTotalPrice));
		assertEquals("+5.00", text(v, R.id.TextViewHistoryTotalPlus));

		Intent i = click(v, 0);
		// Clicking a month opens type 4, the days of that month: the 10th and the 12th, labelled
		// day.month as "10.01".
		assertEquals(4, i.getIntExtra("type", 0));
		v = viewer(i);
		assertEquals(2, count(v));
		assertEquals("10.01", text(v, 0, R.id.TextViewHistoryGroupDate));

		i = click(v, 0);
		// Clicking a day opens type 5, the rows of that day; the zero-change row is hidden until
		// the menu toggle shows it and stores hide_zero false.
		assertEquals(5, i.getIntExtra("type", 0));
		v = viewer(i);
		assertEquals(1, count(v));
		assertEquals("90.00", text(v, 0, R.id.TextViewHistoryBalance));
		shadowOf(v).clickMenuItem(R.id.itemShowHideEmpty);
		assertEquals(2, count(v));
		assertFalse(prefs.getBoolean("hide_zero", true));
	}

	@Test
	public void exportWritesTheShownRowsToBalanceCsv() throws Exception {
		pro();
		row(SIM, at(2024, 0, 10, 10), 100, 0);
		row(SIM, at(2024, 0, 10, 12), 90, -10);
		// Without time extras the list covers all rows, but the zero-change row is hidden, so
		// export writes only the 90.00 row.
		HistoryViewer v = viewer(list(1));
		shadowOf(v).clickMenuItem(R.id.itemExportToCSV);
		assertEquals(v.getString(R.string.history_export_to_csv_sure), message());
		yes();
		await(v, R.string.history_export_to_csv_ok);

		File csv = new File(Environment.getExternalStorageDirectory(), "balance.csv");
		// The file is UTF-16 text with tab-separated columns and CRLF line ends; the date is
		// written as day.month.year hour:minute.
		assertEquals("Date and time\tAction\tChange\tBalance\r\n10.01.2024 12:00\tManual\t-10.00\t90.00\r\n",
			new String(Files.readAllBytes(csv.toPath()), "UTF-16"));
	}

	@Test
	public void diagramHasOneBarPerGroupAndNoDataWithoutRows() {
		pro();
		// The rows fall into January (0 and -10) and February (+5), giving two bars. name_0 is "1"
		// for January, and value_0 is 10 for January's -10 change.
		row(SIM, at(2024, 0, 10, 10), 100, 0);
		row(SIM, at(2024, 0, 12, 10), 90, -10);
		row(SIM, at(2024, 1, 3, 10), 95, 5);
		HistoryViewer v = viewer(new Intent(app, HistoryViewer.class));
		shadowOf(v).clickMenuItem(R.id.itemDiagram);
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals(DiagramActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("count", 0));
		assertEquals("1", i.getStringExtra("name_0"));
		assertEquals(10f, i.getFloatExtra("value_0", 0), 0.001f);
		assertEquals("2", i.getStringExtra("name_1"));
		assertEquals("+5.00", i.getStringExtra("text2_1"));

		DiagramActivity d = Robolectric.buildActivity(DiagramActivity.class, i).setup().get();
		View bars = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(bars instanceof BarChartView);
		// Each draw only has to finish without throwing, first at a normal width and then at a
		// width below one bar.
		bars.layout(0, 0, 320, 240);
		bars.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
		// too narrow for 25 pixels a bar: one bar is still drawn
		bars.layout(0, 0, 30, 240);
		bars.draw(new Canvas(Bitmap.createBitmap(30, 240, Bitmap.Config.ARGB_8888)));

		// end_time 1 ms after the epoch leaves no rows, so the diagram is refused with a message
		// and nothing is started.
		v = viewer(new Intent(app, HistoryViewer.class).putExtra("end_time", 1L));
		shadowOf(v).clickMenuItem(R.id.itemDiagram);
		assertNull(shadowOf(v).getNextStartedActivity());
		assertEquals(v.getString(R.string.diagram_no_data), message());
	}

	@Test
	public void detailShowsTheRecordAndDeleteRecalculatesAndReloads() throws Exception {
		pro();
		// Deleting b (-10) makes c follow a directly. c's last_price becomes 95 - 100 = -5, and
		// its price counters become a's plus -5: -1-5 = -6, -7, -8 and -9. The plus counters stay
		// a's 1 to 4, since the change is negative.
		row(SIM, at(2024, 0, 10, 10), 100, 0, -1, -2, -3, -4, 1, 2, 3, 4);
		long b = row(SIM, at(2024, 0, 10, 12), 90, -10, -11, -12, -13, -14, 1, 2, 3, 4);
		long c = row(SIM, at(2024, 0, 10, 14), 95, 5, -11, -12, -13, -14, 6, 7, 8, 9);
		HistoryViewer v = viewer(list(1));
		assertEquals(2, count(v));

		Intent i = click(v, 0);
		assertEquals(HistoryDetailDialog.class.getName(), i.getComponent().getClassName());
		HistoryDetailDialog d = Robolectric.buildActivity(HistoryDetailDialog.class, i).setup().get();
		assertEquals("Balance 90.0", text(d, R.id.TextViewHistorySms));
		assertEquals("90.00", text(d, R.id.TextViewHistoryBalanceCurrent));

		delete(d);
		// The detail finishes with result code 2. Handing that result to the viewer reloads it
		// with one row and passes code 2 on as its own result.
		assertEquals(2, shadowOf(d).getResultCode());
		assertNull(counters(b));
		assertArrayEquals(new float[] { -5, -6, -7, -8, -9, 1, 2, 3, 4 }, counters(c), 0.001f);
		// c is now the newest row, so balance, last_price and today_price in the preferences are
		// taken from it.
		assertEquals(95f, prefs.getFloat("balance", 0), 0.001f);
		assertEquals(-5f, prefs.getFloat("last_price", 0), 0.001f);
		assertEquals(-6f, prefs.getFloat("today_price", 0), 0.001f);

		shadowOf(v).receiveResult(i, 2, null);
		assertEquals(1, count(v));
		assertEquals(2, shadowOf(v).getResultCode());
	}

	/** Counters restart on a new day, month or year (also a same-numbered day or month later on). */
	@Test
	public void deleteChainsLaterRowsOntoThePreviousOne() throws Exception {
		// Deleting b makes c follow a. c's last_price is 90 - 100 = -10; in a new month today and
		// month restart at -10, year becomes -3-10 = -13 and total -4-10 = -14. Today and month
		// plus restart at 0, while year and total plus keep 3 and 4.
		long a = row(SIM, at(2024, 0, 5, 10), 100, 0, -1, -2, -3, -4, 1, 2, 3, 4);
		long b = row(SIM, at(2024, 0, 20, 10), 50, -50);
		long c = row(SIM, at(2024, 1, 5, 10), 90, 40);
		long d = row(SIM, at(2025, 1, 5, 10), 95, 5);
		long o = row("other", at(2024, 1, 1, 10), 10, -7);

		delete(detail(b));
		assertArrayEquals(new float[] { -10, -10, -10, -13, -14, 0, 0, 3, 4 }, counters(c), 0.001f);
		// d follows c in a new year with +5: price counters restart at 0 and total keeps -14,
		// while plus counters restart at 5 and total plus becomes 4+5 = 9. Only negative changes
		// add to price counters and only positive ones to plus counters.
		assertArrayEquals(new float[] { 5, 0, 0, 0, -14, 5, 5, 5, 9 }, counters(d), 0.001f);
		// The other SIM's row keeps its stored values, so recalculation touches only rows of the
		// deleted row's SIM.
		assertArrayEquals(new float[] { -7, 0, 0, 0, 0, 0, 0, 0, 0 }, counters(o), 0.001f);

		// the first row gone, the next one has no change and starts all counters at 0
		delete(detail(a));
		// With a gone, c is the first row, so it has no change and all of its counters are 0; d
		// then counts only its own +5 in every plus column.
		assertArrayEquals(new float[9], counters(c), 0.001f);
		assertArrayEquals(new float[] { 5, 0, 0, 0, 0, 5, 5, 5, 5 }, counters(d), 0.001f);
	}

	@Test
	public void dateRangeReturnsWholeDaysAndOpensThatList() {
		// The default zone is JVM-wide, so it is saved here and restored in finally for the tests
		// that follow.
		TimeZone zone = TimeZone.getDefault();
		// With summer time, 31 March 2024 lasts 23 hours.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			DateRangeDialog d = Robolectric.buildActivity(DateRangeDialog.class).setup().get();
			((DatePicker) d.findViewById(R.id.DatePickerStart)).updateDate(2024, 2, 1);
			((DatePicker) d.findViewById(R.id.DatePickerEnd)).updateDate(2024, 2, 31);
			// Picking 1 to 31 March returns midnight of 1 March and midnight of 1 April, so the
			// end day is included whole even though it is shorter.
			d.findViewById(R.id.ButtonDateRangeOk).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
			assertTrue(d.isFinishing());
			Intent r = shadowOf(d).getResultIntent();
			assertEquals(at(2024, 2, 1, 0), r.getLongExtra("start_date", 0));
			assertEquals(at(2024, 3, 1, 0), r.getLongExtra("end_date", 0));

			pro();
			HistoryViewer v = viewer(new Intent(app, HistoryViewer.class));
			// The range item opens the date dialog, and its OK result makes the viewer start a
			// type 1 list with start_date and end_date copied to start_time and end_time.
			shadowOf(v).clickMenuItem(R.id.itemHistoryNormal);
			Intent i = shadowOf(v).getNextStartedActivity();
			assertEquals(DateRangeDialog.class.getName(), i.getComponent().getClassName());
			shadowOf(v).receiveResult(i, Activity.RESULT_OK, r);
			i = shadowOf(v).getNextStartedActivity();
			assertEquals(HistoryViewer.class.getName(), i.getComponent().getClassName());
			assertEquals(1, i.getIntExtra("type", 0));
			assertEquals(at(2024, 2, 1, 0), i.getLongExtra("start_time", 0));
			assertEquals(at(2024, 3, 1, 0), i.getLongExtra("end_time", 0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
