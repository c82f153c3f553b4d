/*
 * Asks for a start and end date with two DatePickers and, on OK, returns them as the millisecond
 * extras start_date and end_date, with the end moved to the following midnight. The picked fields
 * are written to the saved instance state and read back, so the choice survives the activity being
 * recreated.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Date;

public class DateRangeDialog extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		
		DatePicker start = (DatePicker) findViewById(R.id.DatePickerStart);
		DatePicker end = (DatePicker) findViewById(R.id.DatePickerEnd);
		
		// The deprecated Date constructor takes years since 1900 and the picker's zero-based
		// month, and gives local midnight of that day.
		@SuppressWarnings("deprecation")
		Date date_start = new Date(start.getYear() - 1900,start.getMonth(),start.getDayOfMonth());
		
		// end date is inclusive, so extend it by one day
		@SuppressWarnings("deprecation")
		Date date_end = new Date(end.getYear() - 1900,end.getMonth(),end.getDayOfMonth() + 1);
		
		// Date rolls an overflowing day over, so an end on a month's last day becomes midnight on
		// the first of the next month.
		intent.putExtra("start_date", date_start.getTime());
		intent.putExtra("end_date", date_end.getTime());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_range_select);

		((Button) findViewById(R.id.ButtonDateRangeOk)).setOnClickListener(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		DatePicker start = (DatePicker) findViewById(R.id.DatePickerStart);
		DatePicker end = (DatePicker) findViewById(R.id.DatePickerEnd);
		
		// A missing key reads as -1, and a picker is re-initialised only when all three of its
		// fields were found.
		int start_year = savedInstanceState.getInt("start_year", -1);
		int start_month = savedInstanceState.getInt("start_month", -1);
		int start_day = savedInstanceState.getInt("start_day", -1);
		
		int end_year = savedInstanceState.getInt("end_year", -1);
		int end_month = savedInstanceState.getInt("end_month", -1);
		int end_day = savedInstanceState.getInt("end_day", -1);
		
		if (start_year >= 0 && start_month >= 0 && start_day >= 0)
		{
			start.init(start_year, start_month, start_day, null);
			
		}
		
		if (end_year >= 0 && end_month >= 0 && end_day >= 0)
		{
			end.init(end_year, end_month, end_day, null);
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DatePicker start = (DatePicker) findViewById(R.id.DatePickerStart);
		DatePicker end = (DatePicker) findViewById(R.id.DatePickerEnd);
		outState.putInt("start_year", start.getYear());
		outState.putInt("start_month", start.getMonth());
		outState.putInt("start_day", start.getDayOfMonth());
		outState.putInt("end_year", end.getYear());
		outState.putInt("end_month", end.getMonth());
		outState.putInt("end_day", end.getDayOfMonth());
	}
}
