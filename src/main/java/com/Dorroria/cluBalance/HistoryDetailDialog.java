/*
 * Shows one stored balance record, read by its row id from the history table, and lets the user
 * delete it after a confirmation dialog. onCreate loads the row, fills the text views with
 * formatted amounts and keeps the record's SIM serial and time in fields, which recalculateHistory
 * later uses to find neighbouring records. Deletion starts behind a non-cancelable spinner, on a
 * new thread, through a task given this activity and the progress dialog. recalculateHistory
 * removes the row, then rewrites the running day, month, year and total sums of every later record
 * of the same SIM in time order.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Dialog showing the details of a single SMS history record.
 */
public class HistoryDetailDialog extends Activity implements View.OnClickListener {
	/**
	 * Id passed to showDialog in onClick and matched in onCreateDialog, so both places must use
	 * this same value.
	 */
	private static final int HISTORY_DELETE_ASK_DIALOG = 0;

	private long recordId;//id of the record
	/**
	 * Filled from the row in onCreate; recalculateHistory deletes by this time and splits records
	 * into earlier and later by it.
	 */
	private long recordTime;//time of the record
	private final int phoneType = 0;
	/**
	 * Stays null until onCreate reads the row; limits the neighbour queries in recalculateHistory
	 * to records of the same SIM.
	 */
	private String simSerial = null;//serial number of the SIM card
	
	/**
	 * Shows a progress dialog and deletes the record on a background thread.
	 */
	static void deleteRecordWithProgress(HistoryDetailDialog dialog) {
		Resources res = dialog.getResources();
		ProgressDialog progressDialog = new ProgressDialog(dialog);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(res.getString(R.string.please_wait2));
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The task receives this activity twice plus the progress dialog; because the dialog is
		// not cancelable, the spinner stays until something dismisses it.
		new Thread(new HistoryDetailSyncTask(dialog, dialog, progressDialog)).start();
	}
	
	/**
	 * Deletes the record and recalculates the totals of the later records of the same SIM.
	 */
	protected final void recalculateHistory() {
		Cursor cursor = null;
		BalanceDatabase helper = null;
		SQLiteDatabase db = null;
		
		helper = new BalanceDatabase(this);
		db = helper.getWritableDatabase();
		
		// max() returns exactly one row; with no earlier record its value is NULL, which getLong
		// reads as 0, and the check below treats 0 as no previous record.
		cursor = db.query(
			"history",
			new String[] {
				"max(time)"
			},
			"time < ? AND sim_serial = ?",
			new String[] {
				Long.toString(recordTime),
				simSerial
			},
			null,
			null,
			null
		);
		
		// Totals of the previous record
		float lastBalance = Float.MIN_VALUE;
		// With no earlier record, lastTime stays 0 and lastBalance keeps the Float.MIN_VALUE
		// marker. The first later record then gets a change of 0, and because the epoch falls in
		// an earlier year, its day, month and year sums start from zero.
		long lastTime = 0;
		float lastTodayPrice = 0.0f;
		float lastMonthPrice = 0.0f;
		float lastYearPrice = 0.0f;
		float lastTotalPrice = 0.0f;
		float lastTodayPlus = 0.0f;
		float lastMonthPlus = 0.0f;
		float lastYearPlus = 0.0f;
		float lastTotalPlus = 0.0f;
		
		if(cursor.moveToFirst()) {
			lastTime = cursor.getLong(0);
			
			if(lastTime != 0) {
				// Loads the running sums stored on that earlier record, so the recalculation
				// continues from them instead of from zero.
				Cursor lastCursor = db.query(
					"history", 
					new String[] {
						"balance", 
						"today_price", 
						"month_price", 
						"year_price", 
						"total_price", 
						"today_plus", 
						"month_plus", 
						"year_plus", 
						"total_plus"
					},
					"time = ? ",
					new String[] {
						Long.toString(lastTime)
					},
					null,
					null,
					null
				);
				
				if(lastCursor.moveToFirst()) {
					lastBalance = lastCursor.getFloat(0);
					lastTodayPrice = lastCursor.getFloat(1);
					lastMonthPrice = lastCursor.getFloat(2);
					lastYearPrice = lastCursor.getFloat(3);
					lastTotalPrice = lastCursor.getFloat(4);
					lastTodayPlus = lastCursor.getFloat(5);
					lastMonthPlus = lastCursor.getFloat(6);
					lastYearPlus = lastCursor.getFloat(7);
					lastTotalPlus = lastCursor.getFloat(8);
				}
				lastCursor.close();
			}
		}
		
		cursor.close();
		// The earlier record's sums must be read before this delete. Rows are removed by matching
		// time, not by id.
		db.delete(
			"history",
			"time = ?",
			new String[]{Long.toString(recordTime)}
		);
		
		// Ascending time order is required, because each row's sums are built from the values
		// carried over from the row just before it.
		cursor = db.query(
			"history",
			new String[] {
				"balance",
				"time"
			},
			"time > ? AND sim_serial = ?",
			new String[] {
				Long.toString(recordTime),
				simSerial
			},
			null,
			null,
			"time"
		);
		
		while(cursor.moveToNext()) {
			float curBalance = 0.0f;		//current balance
			long curTime = 0;				//current time
			float lastPrice = 0.0f;			//change of the balance in this record
			
			curBalance = cursor.getFloat(0);
			curTime = cursor.getLong(1);
			
			Calendar lastCalendar = Calendar.getInstance();
			lastCalendar.setTimeInMillis(lastTime);
			
			Calendar curCalendar = Calendar.getInstance();
			curCalendar.setTimeInMillis(curTime);
			
			// Example: a previous balance of 100 and this balance of 95 give -5, stored as
			// last_price and minus with plus 0. A following balance of 110 then gives +15, which
			// is added to the plus sums.
			if(lastBalance != Float.MIN_VALUE)
				lastPrice = curBalance - lastBalance;
			
			// Reset the daily totals when the day changes
			if(lastCalendar.get(Calendar.DAY_OF_YEAR) != curCalendar.get(Calendar.DAY_OF_YEAR)
					|| lastCalendar.get(Calendar.YEAR) != curCalendar.get(Calendar.YEAR)) {
				// Day of year alone would match the same date a year apart, so the year is
				// compared as well.
				lastTodayPrice = lastTodayPlus = 0.0f;
			}
			
			// Reset the monthly totals when the month changes
			if(lastCalendar.get(Calendar.MONTH) != curCalendar.get(Calendar.MONTH)
					|| lastCalendar.get(Calendar.YEAR) != curCalendar.get(Calendar.YEAR)) {
				lastMonthPrice = lastMonthPlus = 0.0f;
			}
			
			// Reset the yearly totals when the year changes
			if(lastCalendar.get(Calendar.YEAR) != curCalendar.get(Calendar.YEAR)) {
				lastYearPrice = lastYearPlus = 0.0f;
			}
			
			// Balance went down
			if(lastPrice < 0.0f) {
				// Spending sums accumulate negative changes and so become more negative as the
				// balance drops.
				lastTodayPrice += lastPrice;
				lastMonthPrice += lastPrice;
				lastYearPrice += lastPrice;
				lastTotalPrice += lastPrice;
			}

			// Balance went up
			if(lastPrice > 0.0f) {
				lastTodayPlus += lastPrice;
				lastMonthPlus += lastPrice;
				lastYearPlus += lastPrice;
				lastTotalPlus += lastPrice;
			}
			
			// Update the record with the recalculated values
			ContentValues values = new ContentValues();
			values.put("last_price", lastPrice);
			values.put("minus", lastPrice < 0.0f ? lastPrice : 0.0f);
			values.put("plus", lastPrice > 0.0f ? lastPrice : 0.0f);
			values.put("today_price", lastTodayPrice);
			values.put("month_price", lastMonthPrice);
			values.put("year_price", lastYearPrice);
			values.put("total_price", lastTotalPrice);
			values.put("today_plus", lastTodayPlus);
			values.put("month_plus", lastMonthPlus);
			values.put("year_plus", lastYearPlus);
			values.put("total_plus", lastTotalPlus);
			
			// Rewrites this later row in place; its balance column is left unchanged, only the
			// change and the sums are replaced.
			db.update(
				"history",
				values,
				"time = ?",
				new String[] { Long.toString(curTime) }
			);
			
			// Prepare for the next record
			lastTime = curTime;
			// Carries this row's time and balance forward, so the next row's change and period
			// checks compare against it.
			lastBalance = curBalance;
		}
		
		cursor.close();
		db.close();
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons share this listener and are told apart by view id. Delete only opens the
		// confirmation dialog, whose yes and no buttons get the listeners built in onCreateDialog.
		switch (v.getId()) {
		case R.id.ButtonHistoryOk:
			finish();
			break;
		case R.id.ButtonHistoryDelete:
			showDialog(HISTORY_DELETE_ASK_DIALOG);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_detail_dialog);
		
		// Falls back to -1 when the intent carries no id extra.
		recordId = getIntent().getLongExtra("id", -1);
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		BalanceDatabase helper = new BalanceDatabase(this);
		db = helper.getReadableDatabase();
		cursor = db.query(
			"history",
			new String[]{
				"sim_serial",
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
				"time"
			},
			"_id = ?",
			new String[]{Long.toString(recordId)},
			null,
			null,
			null
		);
		
		// When no row matches, finish() is called, and simSerial stays null and recordTime stays
		// 0.
		if(cursor.moveToNext()) {
			simSerial = cursor.getString(0);
			((TextView)findViewById(R.id.TextViewHistorySms)).setText(cursor.getString(1));
			
			((TextView)findViewById(R.id.TextViewHistoryBalanceCurrent))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(2), true, false));
			((TextView)findViewById(R.id.TextViewHistoryLastPrice ))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(3), true, true));
			((TextView)findViewById(R.id.TextViewHistoryTodayPrice ))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(4), true, true));
			((TextView)findViewById(R.id.TextViewHistoryMonthPrice ))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(5), true, true));
			((TextView)findViewById(R.id.TextViewHistoryYearPrice ))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(6), true, true));
			((TextView)findViewById(R.id.TextViewHistoryTotalPrice ))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(7), true, true));
			((TextView)findViewById(R.id.TextViewHistoryTodayPlus ))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(8), true, true));
			((TextView)findViewById(R.id.TextViewHistoryMonthPlus ))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(9), true, true));
			((TextView)findViewById(R.id.TextViewHistoryYearPlus ))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(10), true, true));
			((TextView)findViewById(R.id.TextViewHistoryTotalPlus ))
				.setText(MainActivity.formatAmount(this, cursor.getFloat(11), true, true));
			
			// The time and simSerial are the two values kept from the row for recalculateHistory;
			// the rest only go to the views.
			recordTime = cursor.getLong(12);
		}
		else
			finish();
		
		cursor.close();
		db.close();
		
		Button buttonOk;
		Button buttonDelete;
		
		buttonOk = ((Button)findViewById(R.id.ButtonHistoryOk));
		// The activity itself handles both buttons through onClick.
		buttonOk.setOnClickListener(this);
		
		buttonDelete = ((Button)findViewById(R.id.ButtonHistoryDelete));
		buttonDelete.setOnClickListener(this);
	}
	/**
	 * Creates the delete confirmation dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		Resources res = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Any id other than HISTORY_DELETE_ASK_DIALOG yields a null dialog.
		switch (dialogId) {
		case HISTORY_DELETE_ASK_DIALOG:
			builder.setMessage(res.getString(R.string.history_delete_sms_sure));
			// Both button listeners are given this activity.
			builder.setPositiveButton(res.getString(R.string.yes), new HistoryDetailOkListener(this));
			builder.setNegativeButton(res.getString(R.string.no), new HistoryDetailCancelListener(this));
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}
}
