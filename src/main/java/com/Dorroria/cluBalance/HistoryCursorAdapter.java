package com.Dorroria.cluBalance;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rewrites raw cursor strings according to the target view id before SimpleCursorAdapter shows
 * them.
 */
public final class HistoryCursorAdapter extends SimpleCursorAdapter {

	/** Context for this adapter */
	private Context context;

	/**
	 * Only the group date column depends on this.
	 */
	private GroupPeriod period = GroupPeriod.Day;
	
	/** Construct the adapter with the specified layout and databinding. */
	public HistoryCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
		this.context = context;
	}
	
	/** Set the period to suit for properly formatting the date */
	public final void setPeriod(GroupPeriod period) {
		this.period = period;
	}

	
	/** Format the data for the view as specified by the view. */ 
	public final void setViewText(TextView view, String value) {
		Resources r = context.getResources();
		
		switch (view.getId()) {
		case R.id.TextViewHistoryLastPrice:
			float price = Float.parseFloat(value);
			String priceStr = MainActivity.formatAmount(context, price, false, true);
			// A zero price gets a leading "-", and every price ends with " =".
			if (price == 0.0f)
				priceStr = "-" + priceStr;
			value = priceStr + " =";
			break;
		case R.id.TextViewHistoryAction:
			value = HistoryViewer.actionLabel(context, value);
			break;
		case R.id.TextViewHistoryBalance:
			// Format the value as an amount
			value = MainActivity.formatAmount(context, Float.parseFloat(value), false, false);
			break;
		case R.id.TextViewHistoryDate:
			// Format the value as a date string in human readable form using the display locale
			value = new SimpleDateFormat(r.getString(R.string.datetime_format_history_date))
					.format(new Date((long)Double.parseDouble(value)));
			break;
		case R.id.TextViewHistoryTime:
			// Format the value as a time string in human readable form using the display locale
			value = new SimpleDateFormat(r.getString(R.string.datetime_format_history_time))
					.format(new Date(Long.parseLong(value)));
			break;
		case R.id.TextViewHistoryGroupDate:
			// Format the value as a date string in human readable form using the display locale
			long date = (long)Double.parseDouble(value);
			if (period == GroupPeriod.Day) {
				value = new SimpleDateFormat(r.getString(R.string.datetime_format_history_group_day))
				.format(new Date(date));
			} else {
				// Format as month name from the resources + four-digit year
				SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy");
				Date ymDate = new Date(date);
				String[] monthNames = r.getStringArray(R.array.month_names);
				// getMonth is 0-based, so month_names[0] must be January. Month and year are
				// separated by CRLF.
				value = monthNames[ymDate.getMonth()] + "\r\n" + monthFormat.format(ymDate);
			}
			break;
		case R.id.TextViewHistoryGroupPlus:
			float positive = Float.parseFloat(value);
			value = "+" + MainActivity.formatAmount(context, positive, false, false);
			break;
		case R.id.TextViewHistoryGroupMinus:
			float negative = Float.parseFloat(value);
			String negativeStr = MainActivity.formatAmount(context, negative, false, false);
			// A "-" is added only when the formatted amount lacks one, so already negative values
			// are not signed twice.
			if (negativeStr.indexOf("-") != 0)
				negativeStr = "-" + negativeStr;
			value = negativeStr;
			break;
		}
		// Views not listed above receive the value unchanged.
		super.setViewText(view, value);
	}

}
