/*
 * Shows the balance entries stored in the history table for the SIM whose serial is saved under
 * sim_current. It lists them one by one or summed per day or month, and lets the user drill down,
 * export the list and open a diagram. The mode lives in listType together with startTime, endTime
 * and hideEmpty; reloadList dispatches on it to a query method, which either binds its cursor to a
 * HistoryCursorAdapter and refreshes the totals bar or hands the cursor back for export and
 * diagram use. Drilling down and choosing a range both start a new instance of this activity with
 * type and time extras, and result code 2 travels back up that chain. Export runs on a worker
 * thread and reports back through handler, whose message codes are dialog ids.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HistoryViewer extends ListActivity {

	/**
	 * List modes held in listType; the same values travel as the type extra and as request codes
	 * for DateRangeDialog, so onActivityResult can pass the request code straight on as the new
	 * type.
	 */
	final int TYPE_NORMAL = 1;
	final int TYPE_DAYS = 2;
	final int TYPE_MONTHS = 3;
	final int TYPE_MONTH_DAYS = 4;
	final int TYPE_FILTERED = 5;

	// dialog ids; the export handler reuses them as message codes
	final int DIALOG_EXPORT_CONFIRM = 1;
	final int DIALOG_EXPORT_OK = 2;
	final int DIALOG_SD_ERROR = 3;
	final int DIALOG_SD_WRITE_ERROR = 4;
	final int DIALOG_DEMO = 5;
	final int DIALOG_DEMO_EXPORT = 6;
	final int DIALOG_BUY_PRO_WARNING = 7;
	final int DIALOG_NO_DATA = 8;

 	/**
 	 * Closed in onPause and reopened by openDatabase from onCreate, onResume, onActivityResult and
 	 * openDiagram.
 	 */
 	SQLiteDatabase db = null;
	/**
	 * In the range modes startTime and endTime bound the time column inclusively; TYPE_FILTERED
	 * and TYPE_MONTH_DAYS read only startTime, to pick the day or month it falls in.
	 */
	long startTime;
	long endTime;
	/**
	 * Mirrors the hide_zero preference; in the detail modes it drops rows whose last_price is 0.
	 */
	boolean hideEmpty;
	int listType;
 	/**
 	 * Built together with the activity on the main thread, so handleMessage runs there even when
 	 * the export thread sends the message.
 	 */
 	Handler handler = new HistoryHandler();

 	/**
 	 * Sums minus and plus per month, or per day when period is Day, for the current SIM between
 	 * start and end inclusive, ordered by time. Each group's _id is avg(time), which lies inside
 	 * that group: entries at 10:00 and 14:00 of one day give 12:00 of that day, and a click later
 	 * passes this id on as start_time. With returnOnly the caller gets the cursor and must close
 	 * it; otherwise it is bound to the list, the totals are refreshed and null is returned.
 	 */
 	private Cursor queryGroupedCursor(long start, long end, GroupPeriod period, boolean returnOnly)
 	{
 		final Cursor c;
		final String projection[] = { "avg(time) AS _id", "sum(minus) AS minus", "sum(plus) AS plus" };
		final String groupProjection[] = { "_id", "minus", "plus" };
		final int to[] = { R.id.TextViewHistoryGroupDate, R.id.TextViewHistoryGroupMinus, R.id.TextViewHistoryGroupPlus };

       	// An unset sim_current yields the empty string, which only matches rows stored with an
       	// empty serial.
       	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HistoryViewer.this);
		String args[] = {
				sp.getString("sim_current", ""),
				Long.toString(start),
				Long.toString(end)
		};

		String grouping = "year, month";
		if (period == GroupPeriod.Day)
			grouping += ", day";

		c = db.query("history", projection,
				"sim_serial = ? AND (time BETWEEN ? AND ?)",
				args,
				grouping, null, "time");

		if (!returnOnly) {
			HistoryCursorAdapter adapterGroup = new HistoryCursorAdapter(this, R.layout.history_list_line_group, c, groupProjection, to);
			adapterGroup.setPeriod(period);
	
			setListAdapter(adapterGroup);
			// The totals use the same selection as the list, so the bar sums exactly the groups
			// shown.
			updateTotals(db, "sim_serial = ? AND (time BETWEEN ? AND ?)", args);
		}
		else
		{
			return c;
		}

		return null;
 	}

	/**
	 * Lists single entries for the current SIM between start and end inclusive, ordered by time;
	 * with filterPaymentRequests only rows whose last_price is not 0 remain. Cursor ownership and
	 * the return value follow the returnOnly rule of queryGroupedCursor.
	 */
	private Cursor queryDetailCursor(long start, long end, boolean filterPaymentRequests, boolean returnOnly)
	{
		final Cursor c;
		// time appears twice so one column feeds both the time and the date view, and _id maps to
		// 0 in to. exportToCsv reads this order by index: 1 time, 3 action, 4 balance, 5
		// last_price.
		final String projection[] = { "_id", "time", "time", "action", "balance", "last_price" };
		final int to[] = { 0, R.id.TextViewHistoryTime, R.id.TextViewHistoryDate, R.id.TextViewHistoryAction, R.id.TextViewHistoryBalance, R.id.TextViewHistoryLastPrice };

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HistoryViewer.this);
		String selectionArgs[] = {
				sp.getString("sim_current", ""),
				Long.toString(start),
				Long.toString(end)
		};

		String selection = "sim_serial = ? AND (time BETWEEN ? AND ?)";
		if (filterPaymentRequests)
			selection += " AND last_price != 0";

		c = db.query("history", projection,
				selection,
				selectionArgs,
				null, null, "time");

		if (!returnOnly) {
			HistoryCursorAdapter adapterNormal = new HistoryCursorAdapter(this, R.layout.history_list_line, c, projection, to);
			setListAdapter(adapterNormal);
			// The totals selection leaves out the last_price filter, so the bar sums every entry
			// in the range even when hidden rows are not listed.
			updateTotals(db, "sim_serial = ? AND (time BETWEEN ? AND ?)", selectionArgs);
		}
		else
		{
			return c;
		}

		return null;
	}

	/**
	 * Sums minus and plus per day for the month that contains date, using the year and
	 * Calendar.MONTH values of the default calendar as the stored year and month to match.
	 * returnCursor follows the same cursor rule as the other query methods.
	 */
	private Cursor queryMonthDaysCursor(long date, boolean returnCursor)
	{
		final Cursor c;
		final String projection[] = { "avg(time) AS _id", "sum(minus) AS minus", "sum(plus) AS plus" };
		final String groupProjection[] = { "_id", "minus", "plus" };
		final int to[] = { R.id.TextViewHistoryGroupDate, R.id.TextViewHistoryGroupMinus, R.id.TextViewHistoryGroupPlus };
		final Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);

       	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HistoryViewer.this);
		String args[] = {
				sp.getString("sim_current", ""),
				Integer.toString(year),
				Integer.toString(month)
		};

		String grouping = "year, month, day";

		c = db.query("history", projection,
				"sim_serial = ? AND year = ? AND month = ?",
				args,
				grouping, null, "time");

		if (!returnCursor) {
			HistoryCursorAdapter adapterGroup = new HistoryCursorAdapter(this, R.layout.history_list_line_group, c, groupProjection, to);
			adapterGroup.setPeriod(GroupPeriod.Day);
	
			setListAdapter(adapterGroup);
			updateTotals(db, "sim_serial = ? AND year = ? AND month = ?", args);
		}
		else
		{
			return c;
		}

		return null;
	}

	/**
	 * Lists the entries of the day that contains date, matched on the stored year, month and day
	 * columns rather than on a time range; the payment filter and the cursor rule work as in
	 * queryDetailCursor.
	 */
	private Cursor queryDayDetailCursor(long date, boolean filterPaymentRequests, boolean returnCursor)
	{
		final Cursor c;
		final String projection[] = { "_id", "time", "time", "action", "balance", "last_price" };
		final int to[] = { 0, R.id.TextViewHistoryTime, R.id.TextViewHistoryDate, R.id.TextViewHistoryAction, R.id.TextViewHistoryBalance, R.id.TextViewHistoryLastPrice };
		final Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HistoryViewer.this);
		String selectionArgs[] = {
				sp.getString("sim_current", ""),
				Integer.toString(year),
				Integer.toString(month),
				Integer.toString(day)
		};

		String selection = "sim_serial = ? AND year = ? AND month = ? AND day = ?";
		if (filterPaymentRequests)
			selection += " AND last_price != 0";

		c = db.query("history", projection,
				selection,
				selectionArgs,
				null, null, "time");

		if (!returnCursor) {
			HistoryCursorAdapter adapterNormal = new HistoryCursorAdapter(this, R.layout.history_list_line, c, projection, to);
			setListAdapter(adapterNormal);
			// As in queryDetailCursor, the totals ignore the last_price filter.
			updateTotals(db, "sim_serial = ? AND year = ? AND month = ? AND day = ?", selectionArgs);
		}
		else
		{
			return c;
		}

		return null;
	}

	/**
	 * Yes button of the export confirmation dialog, starting the export.
	 */
	private class ExportConfirmListener implements DialogInterface.OnClickListener
	{
		public ExportConfirmListener(Context _ctx) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			startExport();
		}
	}

	/**
	 * Runs the whole export on the worker thread and then dismisses the spinner from startExport;
	 * the outcome dialog arrives separately through handler.
	 */
	private class ExportTask implements Runnable
	{
		private ProgressDialog progress;

		public ExportTask(ProgressDialog progress) {
			this.progress = progress;
		}

		@Override
		public void run()
		{
			exportToCsv();
			progress.dismiss();
		}
	}

	private class ExportCancelListener implements DialogInterface.OnClickListener
	{
		public ExportCancelListener(Context _ctx) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			removeDialog(DIALOG_EXPORT_CONFIRM);
		}
	}

	/**
	 * Shared OK button of the result dialogs; removing them makes the next showDialog build a
	 * fresh dialog for that id.
	 */
	private class OkListener implements DialogInterface.OnClickListener
	{
		public OkListener(Context _ctx) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			removeDialog(DIALOG_EXPORT_CONFIRM);
			removeDialog(DIALOG_EXPORT_OK);
			removeDialog(DIALOG_SD_ERROR);
			removeDialog(DIALOG_SD_WRITE_ERROR);
			removeDialog(DIALOG_NO_DATA);
		}
	}

	private class DemoOkListener implements DialogInterface.OnClickListener
	{
		public DemoOkListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			removeDialog(DIALOG_DEMO);
		}
	}

	/**
	 * Buy button of both demo dialogs; it shows a warning first instead of leaving at once.
	 */
	private class BuyProListener implements DialogInterface.OnClickListener
	{
		public BuyProListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			showDialog(DIALOG_BUY_PRO_WARNING);
		}
	}

	/**
	 * Tries each link from pro_download_link in order and stops at the first one an installed
	 * activity can open; if none can, only the demo dialog is removed.
	 */
	private class BuyProWarningListener implements DialogInterface.OnClickListener
	{
		private Resources res;

		public BuyProWarningListener(Resources res) {
			this.res = res;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			removeDialog(DIALOG_DEMO);
			String downloadLink[] = res.getStringArray(R.array.pro_download_link);

			for (String aDownloadLink : downloadLink) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aDownloadLink)));
					break;
				} catch (ActivityNotFoundException e) {
					// ignored
				}
			}
		}
	}


	/**
	 * Turns each message code into showDialog(msg.what), so senders must use the dialog ids.
	 */
	private class HistoryHandler extends Handler
	{
		public HistoryHandler() {

		}

		@Override
		public void handleMessage(Message msg)
		{
			showDialog(msg.what);
		}
	}

	/**
	 * Maps stored action keys to their localized labels; an unrecognised key is shown as it
	 * stands. A null action throws, since equals is called on it.
	 */
	public static String actionLabel(Context ctx, String action)
	{
		String label;
		final Resources res = ctx.getResources();

		if (action.equals("manual"))
			label = res.getString(R.string.action_manual);
		else if (action.equals("interval"))
			label = res.getString(R.string.action_interval);
		else if (action.equals("after_call"))
			label = res.getString(R.string.action_call);
		else if (action.equals("after_sms"))
			label = res.getString(R.string.action_sms_sent);
		else if (action.equals("after_data"))
			label = res.getString(R.string.action_data);
		else if (action.equals("before_midnight"))
			label = res.getString(R.string.action_before_midnight);
		else if (action.equals("after_midnight"))
			label = res.getString(R.string.action_after_midnight);
		else if (action.equals("payment"))
			label = res.getString(R.string.action_payment);
		else if (action.equals("external_request"))
			label = res.getString(R.string.action_external_request);
		else if (action.equals("unknown"))
			label = res.getString(R.string.action_unknown);
		else
			label = action;

		return label;
	}

	/**
	 * Opens a readable database only when there is none or the previous one was closed, so
	 * repeated calls reuse the open one.
	 */
	void openDatabase()
	{
		if (db == null || !db.isOpen()) {
			db = new BalanceDatabase(this).getReadableDatabase();
		}
	}

	/**
	 * An aggregate query without GROUP BY always yields one row, so moveToFirst succeeds even when
	 * nothing matches; count then decides whether the stats bar is shown or hidden.
	 */
	private void updateTotals(final SQLiteDatabase db, final String selection, final String[] selectionArgs)
	{
		final Cursor c = db.query("history", new String[] { "sum(minus)", "sum(plus)", "count(*)" }, selection, selectionArgs, null, null, null);

		c.moveToFirst();
		float minusTotal = c.getFloat(0);
		float plusTotal = c.getFloat(1);
		int count = c.getInt(2);

		c.close();

		if (count > 0)
		{
			TextView view = (TextView) findViewById(R.id.TextViewHistoryTotalPrice);
			TextView plusView = (TextView) findViewById(R.id.TextViewHistoryTotalPlus);
	
			view.setText(MainActivity.formatAmount(HistoryViewer.this, minusTotal, true, true));
			plusView.setText(MainActivity.formatAmount(HistoryViewer.this, plusTotal, true, true));
	
			findViewById(R.id.LinearLayoutHistoryStats).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.LinearLayoutHistoryStats).setVisibility(View.GONE);
		}
	}

	// Writes the current list as a tab separated UTF-16 file on the external storage
	private void exportToCsv()
	{
		Resources res = getResources();
		File sd = Environment.getExternalStorageDirectory();

		// When external storage cannot be written, no file is opened and only the error dialog is
		// requested.
		if (sd.canWrite())
		{
			FileOutputStream fos = null;
			Cursor c = null;
			try {
				// The name is fixed, so each export overwrites the balance.csv at the storage
				// root.
				fos = new FileOutputStream(sd.getAbsoluteFile() + "/balance.csv");
				OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-16");

				// Detail modes write one line per entry; the grouped modes write one line per
				// group.
				if (listType == TYPE_FILTERED || listType == TYPE_NORMAL)
				{
					osw.write(res.getString(R.string.csv_column_datetime) + "\t"
							+ res.getString(R.string.csv_column_action) + "\t"
							+ res.getString(R.string.csv_column_last_price) + "\t"
							+ res.getString(R.string.csv_column_balance) + "\r\n");

					switch (listType)
					{
						// The list's own query methods are reused with returnOnly set, so the file
						// holds the same rows as the screen, hideEmpty filter included.
						case TYPE_NORMAL: c = queryDetailCursor(startTime, endTime, hideEmpty, true); break;
						case TYPE_FILTERED: c = queryDayDetailCursor(startTime, hideEmpty, true); break;
					}

					DateFormat format = new SimpleDateFormat(res.getString(R.string.datetime_format));
					while (c.moveToNext())
					{
						osw.write(format.format(new Date(c.getLong(1))) + "\t");
						osw.write(actionLabel(this, c.getString(3)) + "\t");
						osw.write(MainActivity.formatAmount(this, c.getFloat(5), false, true) + "\t");
						osw.write(MainActivity.formatAmount(this, c.getFloat(4), false, false) + "\r\n");
					}
				}
				else
				{
					DateFormat format;

					// TYPE_MONTH_DAYS lists days too, so it shares the day format with TYPE_DAYS.
					if (listType == TYPE_MONTH_DAYS || listType == TYPE_DAYS)
					{
						osw.write(res.getString(R.string.csv_column_date) + "\t"
								+ res.getString(R.string.csv_column_minus) + "\t"
								+ res.getString(R.string.csv_column_plus) + "\r\n");
						format = new SimpleDateFormat(res.getString(R.string.datetime_format_date));
					}
					else if (listType == TYPE_MONTHS)
					{
						osw.write(res.getString(R.string.csv_column_date_month) + "\t"
								+ res.getString(R.string.csv_column_minus) + "\t"
								+ res.getString(R.string.csv_column_plus) + "\r\n");
						format = new SimpleDateFormat(res.getString(R.string.datetime_format_date_month));
					}
					else
					{
						format = null;
					}

					switch (listType)
					{
						case TYPE_DAYS: c = queryGroupedCursor(startTime, endTime, GroupPeriod.Day, true); break;
						case TYPE_MONTHS: c = queryGroupedCursor(startTime, endTime, GroupPeriod.Month, true); break;
						case TYPE_MONTH_DAYS: c = queryMonthDaysCursor(startTime, true); break;
					}

					// Grouped cursors carry avg(time) at 0, sum(minus) at 1 and sum(plus) at 2;
					// formatting the averaged time with a date or month pattern prints the group's
					// day or month.
					while (c.moveToNext())
					{
						osw.write(format.format(new Date(c.getLong(0))) + "\t");
						osw.write(MainActivity.formatAmount(this, c.getFloat(1), false, true) + "\t");
						osw.write(MainActivity.formatAmount(this, c.getFloat(2), false, false) + "\r\n");
					}
				}

				// Closing the writer flushes the buffered UTF-16 text and also closes fos.
				c.close();
				osw.close();
				// Sent from the worker thread; handler shows the dialog on the main thread.
				handler.sendEmptyMessage(DIALOG_EXPORT_OK);
			} catch (Exception e) {
				// A failed export still lets go of the cursor and the file.
				if (c != null)
					c.close();
				try {
					if (fos != null)
						fos.close();
				} catch (Exception closeEx) {
				}
				handler.sendEmptyMessage(DIALOG_SD_WRITE_ERROR);
			}
		}
		else
		{
			handler.sendEmptyMessage(DIALOG_SD_ERROR);
		}
	}

	/**
	 * Rebuilds the list for the current listType; each branch binds a new adapter and refreshes
	 * the totals, and TYPE_MONTHS does those steps inline, grouping by year and month.
	 */
	void reloadList()
	{
		Cursor c;

		// The old list's cursor is closed before a new one is bound.
		if (getListAdapter() != null)
			((HistoryCursorAdapter) getListAdapter()).getCursor().close();

		switch (listType)
		{
			case TYPE_NORMAL:
			{
				queryDetailCursor(startTime, endTime, hideEmpty, false);
				break;
			}

			case TYPE_DAYS:
			{
				queryGroupedCursor(startTime, endTime, GroupPeriod.Day, false);
				break;
			}

			case TYPE_MONTHS:
			{
				final String projection[] = { "avg(time) AS _id", "sum(minus) AS minus", "sum(plus) AS plus" };
				final String groupProjection[] = { "_id", "minus", "plus" };
				final int to1[] = { R.id.TextViewHistoryGroupDate, R.id.TextViewHistoryGroupMinus, R.id.TextViewHistoryGroupPlus };

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HistoryViewer.this);
				String args[] = {
						sp.getString("sim_current", ""),
						Long.toString(startTime),
						Long.toString(endTime)
				};

				c = db.query("history", projection,
						"sim_serial = ? AND (time BETWEEN ? AND ?)",
						args,
						"year, month", null, "time");
		
				HistoryCursorAdapter adapterGroup = new HistoryCursorAdapter(this, R.layout.history_list_line_group, c, groupProjection, to1);
				adapterGroup.setPeriod(GroupPeriod.Month);

				setListAdapter(adapterGroup);
				updateTotals(db, "sim_serial = ? AND (time BETWEEN ? AND ?)", args);

				break;
			}

			case TYPE_MONTH_DAYS:
			{
				queryMonthDaysCursor(startTime, false);
				break;
			}

			case TYPE_FILTERED:
			{
				queryDayDetailCursor(startTime, hideEmpty, false);
				break;
			}
		}
	}

	/**
	 * The spinner cannot be cancelled, so it stays until ExportTask dismisses it.
	 */
	private void startExport()
	{
		Resources res = getResources();
		ProgressDialog progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(res.getString(R.string.please_wait2));
		progress.setCancelable(false);
		progress.show();
		// The file work runs off the main thread; its result comes back through handler.
		new Thread(new ExportTask(progress)).start();
	}

	/**
	 * Passes each group to DiagramActivity as numbered extras: name_x is the month number or the
	 * day of month, text1_x and value_x carry the negated minus sum, text2_x the plus sum only
	 * when it is above 0, and count the number of groups. Only the grouped modes reach this,
	 * because onPrepareOptionsMenu shows the diagram item just for them.
	 */
	private void openDiagram()
	{
		openDatabase();
		Cursor c = null;

		switch (listType)
		{
			case TYPE_DAYS: c = queryGroupedCursor(startTime, endTime, GroupPeriod.Day, true); break;
			case TYPE_MONTHS: c = queryGroupedCursor(startTime, endTime, GroupPeriod.Month, true); break;
			case TYPE_MONTH_DAYS: c = queryMonthDaysCursor(startTime, true); break;
		}

		Intent i = new Intent(this, DiagramActivity.class);
		final Calendar calendar = Calendar.getInstance();
		int x = 0;

		while (c.moveToNext())
		{
			calendar.setTimeInMillis(c.getLong(0));
			if (listType == TYPE_MONTHS)
			{
				// Calendar.MONTH counts from 0, so a group whose time falls in March gets the name
				// 3.
				i.putExtra("name_" + Integer.toString(x), Integer.toString(calendar.get(Calendar.MONTH) + 1));
			}
			else
			{
				i.putExtra("name_" + Integer.toString(x), Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
			}

			// A minus sum of 12.5 is sent as -12.5 in both text1_x and value_x.
			i.putExtra("text1_" + Integer.toString(x), MainActivity.formatAmount(HistoryViewer.this, -c.getFloat(1), false, false));
			if (c.getFloat(2) > 0)
			{
				i.putExtra("text2_" + Integer.toString(x), MainActivity.formatAmount(HistoryViewer.this, c.getFloat(2), false, true));
			}

			i.putExtra("value_" + Integer.toString(x), -c.getFloat(1));
			x++;
		}

		i.putExtra("count", x);

		c.close();

		// With no groups the diagram is not started and the no-data dialog appears instead.
		if (x > 0)
			startActivity(i);
		else
			showDialog(DIALOG_NO_DATA);
	}

	/**
	 * RESULT_OK comes from DateRangeDialog, whose request code is TYPE_NORMAL or TYPE_DAYS and
	 * becomes the type of a new HistoryViewer over the chosen range. Result code 2 reloads this
	 * list and passes 2 on to the caller, so a change made deeper in the chain refreshes every
	 * list above it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// onActivityResult runs before onResume, so the database closed in onPause must be
		// reopened here before reloadList queries it.
		openDatabase();
		Intent i;
		long start;
		long end;

		switch (resultCode)
		{
			case Activity.RESULT_OK:
			{
				i = new Intent(this, HistoryViewer.class);
				// Missing extras give 0 for both bounds.
				start = data.getLongExtra("start_date", 0);
				end = data.getLongExtra("end_date", 0);

				i.putExtra("start_time", start);
				i.putExtra("end_time", end);
				i.putExtra("type", requestCode);
				startActivity(i);
				break;
			}

			case 2:
				reloadList();
				setResult(2);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_list);
		openDatabase();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Without the pro check passing, the list is fixed to today's single entries and the demo
		// dialog is shown over it.
		if (!MainActivity.isProVersion(HistoryViewer.this)) {
			listType = TYPE_FILTERED;
			// TYPE_FILTERED reads only startTime, so the current time selects today and endTime
			// stays 0.
			startTime = System.currentTimeMillis();
			hideEmpty = sp.getBoolean("hide_zero", true);
			reloadList();

			showDialog(DIALOG_DEMO);
		} else {
			Intent intent = getIntent();
			// Without extras the list shows months over all time: start 0 and end Long.MAX_VALUE.
			listType = intent.getIntExtra("type", TYPE_MONTHS);
			startTime = intent.getLongExtra("start_time", 0);
			endTime = intent.getLongExtra("end_time", Long.MAX_VALUE);
			hideEmpty = sp.getBoolean("hide_zero", true);

			// Saved values take precedence over the intent, so a recreated activity shows the same
			// list again.
			if (savedInstanceState != null)
			{
				listType = savedInstanceState.getInt("type", TYPE_MONTHS);
				startTime = savedInstanceState.getLong("start_time", 0);
				endTime = savedInstanceState.getLong("end_time", Long.MAX_VALUE);
			}
			reloadList();
		}
	}

	/**
	 * The four result dialogs share one builder path and the OK listener and differ only in their
	 * message.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources res = getResources();
		boolean ok = false;

		switch (id)
		{
			case DIALOG_EXPORT_OK:
			case DIALOG_SD_ERROR:
			case DIALOG_SD_WRITE_ERROR:
			case DIALOG_NO_DATA:
			{
				switch (id)
				{
					case DIALOG_EXPORT_OK:
					{
						builder.setMessage(R.string.history_export_to_csv_ok);
						break;
					}
	
					case DIALOG_SD_ERROR:
					{
						builder.setMessage(R.string.sd_card_error);
						break;
					}
	
					case DIALOG_SD_WRITE_ERROR:
					{
						builder.setMessage(R.string.sd_card_error_write);
						break;
					}

					case DIALOG_NO_DATA:
					{
						builder.setMessage(R.string.diagram_no_data);
						break;
					}
				}

				builder.setPositiveButton(R.string.ok, new OkListener(this));
				dialog = builder.create();
				break;
			}

			case DIALOG_EXPORT_CONFIRM:
			{
				builder.setMessage(R.string.history_export_to_csv_sure);
				builder.setPositiveButton(R.string.yes, new ExportConfirmListener(this));
				builder.setNegativeButton(R.string.no, new ExportCancelListener(this));
				dialog = builder.create();
				break;
			}

			// DIALOG_DEMO sets ok and falls through, so both demo dialogs share buttons and differ
			// only in message: demo_info for DIALOG_DEMO, demo_info2 for the export one.
			case DIALOG_DEMO:
				ok = true;
			case DIALOG_DEMO_EXPORT:
				if (!ok)
					builder.setMessage(R.string.demo_info2);
				else
					builder.setMessage(R.string.demo_info);
				builder.setPositiveButton(R.string.ok, new DemoOkListener());
				builder.setNegativeButton(R.string.buy_pro, new BuyProListener());
				dialog = builder.create();
				break;

			case DIALOG_BUY_PRO_WARNING:
				builder.setMessage(R.string.buy_pro_warning);
				builder.setPositiveButton(R.string.ok, new BuyProWarningListener(res));
				dialog = builder.create();
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_menu, menu);
		return true;
	}

	/**
	 * Detail rows open HistoryDetailDialog with the row id. Group rows relaunch this activity from
	 * its own intent with start_time set to the row id, which is the group's average time: a day
	 * opens TYPE_FILTERED for that day and a month opens TYPE_MONTH_DAYS for that month.
	 */
	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id)
	{
		Intent intent = getIntent();

		switch (listType)
		{
			case TYPE_NORMAL:
			case TYPE_FILTERED:
			{
				Intent i = new Intent(this, HistoryDetailDialog.class);

				i.putExtra("id", id);
				startActivityForResult(i, 0);
				break;
			}

			case TYPE_DAYS:
			case TYPE_MONTH_DAYS:
			{
				// The reused intent keeps its other extras, end_time included.
				intent.putExtra("start_time", id);
				intent.putExtra("type", TYPE_FILTERED);
				startActivityForResult(intent, 0);
				break;
			}

			case TYPE_MONTHS:
			{
				intent.putExtra("start_time", id);
				intent.putExtra("type", TYPE_MONTH_DAYS);
				startActivityForResult(intent,0);
				break;
			}
		}
	}

	/**
	 * The two range items ask DateRangeDialog for dates with the wanted list type as request code,
	 * and only when the pro check passes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.itemHistoryNormal:
			{
				if (MainActivity.isProVersion(HistoryViewer.this))
					startActivityForResult(new Intent(this, DateRangeDialog.class), TYPE_NORMAL);
				else
					showDialog(DIALOG_DEMO);
				return true;
			}

			case R.id.itemHistoryDays:
			{
				if (MainActivity.isProVersion(HistoryViewer.this))
					startActivityForResult(new Intent(this, DateRangeDialog.class), TYPE_DAYS);
				else
					showDialog(DIALOG_DEMO);
				return true;
			}

			case R.id.itemShowHideEmpty:
			{
				// The toggle is saved to hide_zero right away so lists opened later use it, then
				// the current list is queried again.
				hideEmpty = !hideEmpty;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor spe = sp.edit();
				spe.putBoolean("hide_zero", hideEmpty);
				spe.commit();
				reloadList();
				return true;
			}

			case R.id.itemExportToCSV:
			{
				if (MainActivity.isProVersion(HistoryViewer.this))
					showDialog(DIALOG_EXPORT_CONFIRM);
				else
					showDialog(DIALOG_DEMO_EXPORT);
				return true;
			}

			case R.id.itemDiagram:
			{
				openDiagram();
				return true;
			}
		}

		return false;
	}

	/**
	 * The database is closed whenever the activity leaves the foreground; onResume reopens it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		db.close();
	}

	/**
	 * The hide-empty toggle applies only to detail lists and the diagram only to grouped ones; the
	 * toggle's title names the action it will perform.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem itemShowHideEmpty = menu.findItem(R.id.itemShowHideEmpty);
		final MenuItem itemDiagram = menu.findItem(R.id.itemDiagram);
		if (listType == TYPE_NORMAL || listType == TYPE_FILTERED)
		{
			if (hideEmpty)
				itemShowHideEmpty.setTitle(R.string.history_show_empty);
			else
				itemShowHideEmpty.setTitle(R.string.history_hide_empty);
			itemShowHideEmpty.setVisible(true);
			itemDiagram.setVisible(false);
		}
		else
		{
			itemShowHideEmpty.setVisible(false);
			itemDiagram.setVisible(true);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		openDatabase();
	}

	/**
	 * Stores the three keys onCreate reads back; hideEmpty is left out because onCreate rereads it
	 * from preferences.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("type", listType);
		outState.putLong("start_time", startTime);
		outState.putLong("end_time", endTime);
	}
}
