/*
 * Keeps the balance, the spending counters and the operator settings in the default shared
 * preferences in step with the SIM and the history database, and shows them on this screen, in the
 * widgets and in a tray notification. syncSimPreferences and applyOperatorDefaults fill the SIM
 * and operator keys. refreshFromHistory copies the newest history row of the current SIM into the
 * preferences, and refreshWidgets then redraws every widget size and the notification from those
 * keys. updateViews reads the same keys for the screen. After a manual check it also closes the
 * progress dialog that onOptionsItemSelected opened.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Main screen: shows the stored balance and counters, refreshed every second, and asks the
 * operator for the balance from its menu. Also holds the helpers the widgets, receivers, history
 * and settings share.
 */
public class MainActivity extends Activity {

	/**
	 * The paid version's package, the one pro_download_link points at.
	 */
	static final String PRO_PACKAGE = "com.Dorroria.cluBalancePro";
	/**
	 * Seconds the progress dialog waits for a reply.
	 */
	static final int WAIT_TIMEOUT = 60;

	/**
	 * Non-null only while a manual check waits for its reply; updateViews dismisses it and sets it
	 * back to null.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Reset to 0 when a wait starts and compared with WAIT_TIMEOUT in updateViews; nothing in this
	 * class increments it.
	 */
	int waitTicks = 0;
	/**
	 * A new handler is made on each onResume and dropped in onPause, after its pending message 0
	 * is removed.
	 */
	MainActivityHandler refreshHandler = null;

	/**
	 * Stores the SIM serial, the operator code (MCC + MNC) and the operator name; each is "" when
	 * there is no SIM or no access to it.
	 */
	public static void syncSimPreferences(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = manager.getSimOperator();
		String operatorName = manager.getSimOperatorName();
		String serial = null;
		// Without the phone-state permission getSimSerialNumber throws; serial then stays null and
		// is stored as "".
		try {
			serial = manager.getSimSerialNumber();
		} catch (SecurityException ex) {
			Log.w("cluBalance", "No access to the SIM serial");
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("sim_current", serial == null ? "" : serial);
		editor.putString("operator", operator == null ? "" : operator);
		editor.putString("operator_name", operatorName == null ? "" : operatorName);
		// commit writes before it returns, so the send_number check and dialog 1 in onCreate read
		// the values stored here.
		editor.commit();
	}

	/**
	 * Writes send_number, send_text and recv_number from the preset of the operator code. The
	 * preset array holds four items per operator: code, send number, send text, reply number.
	 * Returns false when the code has no preset.
	 */
	public static boolean applyOperatorDefaults(Context context, String operator, String operatorName) {
		String[] presets = context.getResources().getStringArray(R.array.operator_presets);
		// The loop steps one group of four at a time. The bound i + 3 < length keeps presets[i +
		// 3] in range and skips an incomplete group at the end; with 9 items only i = 0 and i = 4
		// run. The first matching code wins, so any later duplicate is ignored.
		for (int i = 0; i + 3 < presets.length; i += 4) {
			// A null operator never matches, because equals(null) is false, so the method then
			// returns false.
			if (presets[i].equals(operator)) {
				Log.i("cluBalance", "Operator preset for " + operatorName + " (" + operator + ")");
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("send_number", presets[i + 1]);
				editor.putString("send_text", presets[i + 2]);
				editor.putString("recv_number", presets[i + 3]);
				editor.commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Two decimals; withCurrency appends the currency setting and signed puts "+" before a
	 * positive amount.
	 */
	public static String formatAmount(Context context, float amount, boolean withCurrency, boolean signed) {
		// String.format uses the default locale, so the decimal separator follows the device.
		// Example: 12.5 with signed and currency "EUR" gives "+12.50 EUR". Zero stays "0.00"
		// without a sign, because only amount > 0 gets the "+". A negative amount already carries
		// its "-" from the format.
		String result = String.format("%.2f", amount);
		if (signed && amount > 0)
			result = "+" + result;
		String currency = PreferenceManager.getDefaultSharedPreferences(context).getString("currency", "");
		// An empty currency setting adds nothing, even when withCurrency is true.
		if (withCurrency && !currency.equals(""))
			result += " " + currency;
		return result;
	}

	public static String formatStoredAmount(Context context, String key, boolean withCurrency, boolean signed) {
		// A missing key reads as 0, so a cleared counter shows as "0.00".
		float amount = PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, 0);
		return formatAmount(context, amount, withCurrency, signed);
	}

	/**
	 * Pixels of the widgets' 100x1 progress bar: the share of progressbar_min..progressbar_max that
	 * the balance fills, coloured by level in four equal bands, all transparent when the bar is off.
	 */
	public static int[] buildProgressBar(Context context) {
		// The array starts as all zeros, which are fully transparent pixels. Both early returns
		// hand it back in that state.
		int[] pixels = new int[100];
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.getBoolean("progressbar_enabled", false))
			return pixels;
		float min;
		float max;
		try {
			min = Float.parseFloat(prefs.getString("progressbar_min", "0"));
			max = Float.parseFloat(prefs.getString("progressbar_max", "100"));
		} catch (NumberFormatException ex) {
			return pixels;
		}
		// Example: min 0, max 100 and balance 30 give level 0.3. With max equal to min, a balance
		// above min gives +Infinity, which is clamped to 1 below, and a balance under min gives
		// -Infinity, which becomes 0.
		float level = (prefs.getFloat("balance", 0) - min) / (max - min);
		// NaN from an empty range counts as empty.
		if (!(level > 0))
			level = 0;
		if (level > 1)
			level = 1;
		// The bands are: 0.75 and up reads progressbar_color_max, 0.5 and up
		// progressbar_color_min, 0.25 and up progressbar_color_yellow, and anything lower
		// progressbar_color_red.
		int color;
		if (level >= 0.75f)
			color = prefs.getInt("progressbar_color_max", 0x0000ff00);
		else if (level >= 0.5f)
			color = prefs.getInt("progressbar_color_min", 0x00008000);
		else if (level >= 0.25f)
			color = prefs.getInt("progressbar_color_yellow", 0x00ffff00);
		else
			color = prefs.getInt("progressbar_color_red", 0x00ff0000);
		boolean inverted = prefs.getBoolean("progressbar_inverted", false);
		// Level 0.3 rounds to 30 filled pixels. These are indexes 0 to 29, or 99 down to 70 when
		// the bar is inverted.
		int filled = Math.round(level * 100);
		for (int i = 0; i < filled; i++)
			pixels[inverted ? 99 - i : i] = color | 0xFF000000;
		return pixels;
	}

	public static boolean isProVersion(Context context) {
		try {
			// The package lookup throws NameNotFoundException when the package is not installed,
			// and that is the only path that returns false.
			context.getPackageManager().getPackageInfo(PRO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Clears the spending and top-up counters and the history; the balance stays.
	 */
	public static void clearHistory(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// balance is not in this list, so it keeps its value. The removed keys read back as 0
		// through formatStoredAmount.
		String[] counters = { "last_price", "today_price", "month_price", "year_price", "total_price",
			"today_plus", "month_plus", "year_plus", "total_plus" };
		for (String key : counters)
			editor.remove(key);
		editor.commit();
		SQLiteDatabase db = new BalanceDatabase(context).getWritableDatabase();
		// A null where clause deletes every row for every SIM, not only the current one.
		db.delete("history", null, null);
		db.close();
		refreshWidgets(context);
	}

	/**
	 * Copies the newest history row of the current SIM into the preferences the screens read. With
	 * no row the preferences stay.
	 */
	public static void refreshFromHistory(Context context, boolean updateWidgets) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] columns = { "balance", "last_price", "today_price", "month_price", "year_price",
			"total_price", "today_plus", "month_plus", "year_plus", "total_plus", "time", "sms_time" };
		// In SQL, "sim_serial = ?" is never true for a NULL serial, so rows stored without a
		// serial are never picked here.
		String[] sim = { prefs.getString("sim_current", "") };
		SQLiteDatabase db = new BalanceDatabase(context).getReadableDatabase();
		// Ordering by time DESC with a limit of "1" returns only the newest row.
		Cursor cursor = db.query("history", columns, "sim_serial = ?", sim, null, null, "time DESC", "1");
		if (cursor.moveToFirst()) {
			SharedPreferences.Editor editor = prefs.edit();
			// The first ten entries of columns are floats copied under the same key names.
			// Reordering columns would shift which value lands under which key.
			for (int i = 0; i < 10; i++)
				editor.putFloat(columns[i], cursor.getFloat(i));
			// Like SmsReceiver, a zero change leaves the last non-zero one unless update_zero is on.
			if (cursor.getFloat(1) == 0 && !prefs.getBoolean("update_zero", false)) {
				// This second query looks for the newest non-zero change of the same SIM. If there
				// is none, last_price keeps the zero copied above.
				Cursor change = db.query("history", new String[] { "last_price" }, "sim_serial = ? AND last_price != 0",
					sim, null, null, "time DESC", "1");
				if (change.moveToFirst())
					editor.putFloat("last_price", change.getFloat(0));
				change.close();
			}
			editor.putLong("time", cursor.getLong(10));
			// The sms_time column is stored under the preference key "smstime".
			editor.putLong("smstime", cursor.getLong(11));
			editor.commit();
		}
		cursor.close();
		db.close();
		// When updateWidgets is false, redrawing the widgets is left to the caller.
		if (updateWidgets)
			refreshWidgets(context);
	}

	public static void refreshWidgets(Context context) {
		// All three widget sizes are redrawn before the notification, and each reads the
		// preferences as they stand now.
		BalanceWidget1x1.updateWidget(context);
		BalanceWidget2x1.updateWidget(context);
		BalanceWidget4x1.updateWidgets(context);
		updateNotification(context);
	}

	/**
	 * With show_tray_icon on, an ongoing notification with the balance that opens this screen;
	 * off, it is cancelled.
	 */
	public static void updateNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_tray_icon", false)) {
			PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
			Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(formatStoredAmount(context, "balance", true, false))
				.setContentText(formatStoredAmount(context, "last_price", true, true))
				.setContentIntent(open)
				.setOngoing(true)
				.build();
			// The fixed id 1 makes each update replace the previous notification, and cancel(1)
			// removes that same one.
			manager.notify(1, notification);
		} else {
			manager.cancel(1);
		}
	}

	void openContactPage() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_url))));
	}

	/**
	 * Fills the screen from the preferences and ends the wait for a reply once a reply is stored
	 * after the request, sending failed or the wait timed out.
	 */
	void updateViews() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		((TextView) findViewById(R.id.TextViewBalance)).setText(formatStoredAmount(this, "balance", true, false));
		((TextView) findViewById(R.id.TextViewLastPrice)).setText(
			getString(R.string.main_last_price, formatStoredAmount(this, "last_price", true, true)));
		((TextView) findViewById(R.id.TextViewToday)).setText(
			getString(R.string.main_today, formatStoredAmount(this, "today_price", true, true)));
		((TextView) findViewById(R.id.TextViewMonth)).setText(
			getString(R.string.main_month, formatStoredAmount(this, "month_price", true, true)));
		// A time of 0 means no reply has been stored yet, so the time line stays empty.
		long time = prefs.getLong("time", 0);
		((TextView) findViewById(R.id.TextViewTime)).setText(time == 0 ? "" : getString(R.string.main_time,
			new SimpleDateFormat(getString(R.string.datetime_format)).format(new Date(time))));

		// A stored send_error_text counts as a failure even when its text is empty.
		boolean sendFailed = prefs.getBoolean("send_error", false) || prefs.contains("send_error_text");
		String status = "";
		// Only one status shows, in this order: problem, then send_error, then the stored error
		// text, then parse_error.
		if (prefs.getBoolean("problem", false))
			status = getString(R.string.status_problem);
		else if (prefs.getBoolean("send_error", false))
			status = getString(R.string.status_send_error);
		else if (prefs.contains("send_error_text"))
			status = prefs.getString("send_error_text", "");
		else if (prefs.getBoolean("parse_error", false))
			status = getString(R.string.status_parse_error);
		((TextView) findViewById(R.id.TextViewStatus)).setText(status);

		// Example: with request_time 1000 and a stored time of 900 the dialog stays open; a reply
		// stored at 1100 closes it. If no request_time is stored, the default 0 lets any time
		// pass, including 0.
		if (progressDialog != null && (time >= prefs.getLong("request_time", 0) || sendFailed
				|| waitTicks >= WAIT_TIMEOUT)) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// This runs before the send_number check so that dialog 1 shows the current operator name
		// and applies the current code.
		syncSimPreferences(this);
		AlarmReceiver.scheduleAlarms(this, false);
		BalanceRequestService.startServiceIfEnabled(this);
		// An empty send number means no request is set up yet, so the operator preset is offered.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("send_number", "").equals(""))
			showDialog(1);

		LicenseCallback callback = new LicenseCallback(this);
		callback.activity = this;
		callback.licenseChecker = new com.a.a.a.a.i();
		callback.licenseChecker.a(callback);
		// Fills the screen once before the refresh handler starts in onResume.
		updateViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshHandler = new MainActivityHandler(this);
		// Message 0 starts the refresh; onPause removes the same message id.
		refreshHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the pending message stops further refreshes while the screen is paused.
		refreshHandler.removeMessages(0);
		refreshHandler = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Ids 1, 2, 3 and 7 belong to the operator-preset steps that MainActivityPresetListener
		// chains, and 12 to 14 to the license messages. Any other id gets no dialog.
		switch (id) {
		case 1:
			String operatorName = prefs.getString("operator_name", "");
			builder.setMessage(getString(R.string.operator_preset_ask, operatorName));
			// Android builds a managed dialog once per id, so this listener keeps the operator
			// code and name stored when dialog 1 was first shown.
			builder.setPositiveButton(R.string.yes, new MainActivityPresetListener(this,
				prefs.getString("operator", ""), this, operatorName));
			builder.setNegativeButton(R.string.no, new MainActivityCancelListener(this));
			break;
		case 2:
			builder.setMessage(R.string.operator_preset_unknown);
			builder.setPositiveButton(R.string.ok, new MainActivityDismissListener(this));
			break;
		case 3:
			builder.setMessage(R.string.operator_preset_applied);
			builder.setPositiveButton(R.string.ok, new MainActivityDismissListener(this));
			break;
		case 7:
			builder.setMessage(R.string.operator_not_detected);
			builder.setPositiveButton(R.string.ok, new MainActivityCancelListener(this));
			break;
		case 12:
			builder.setMessage(R.string.license_refused);
			builder.setPositiveButton(R.string.contact, new MainActivityContactListener(this));
			builder.setNegativeButton(R.string.exit, new MainActivityExitListener(this));
			break;
		case 13:
			builder.setMessage(R.string.license_retry);
			builder.setPositiveButton(R.string.contact, new MainActivityContactListener(this));
			builder.setNegativeButton(R.string.exit, new FinishActivityListener(this));
			break;
		case 14:
			builder.setMessage(R.string.license_error);
			builder.setPositiveButton(R.string.contact, new MainActivityContactListener(this));
			builder.setNegativeButton(R.string.exit, new FinishActivityListener(this));
			break;
		default:
			return null;
		}
		return builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemCheckNow:
			// The request is recorded with the action "manual".
			BalanceRequester.requestBalance(this, "manual");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The wait is shown only when the request SMS went out.
			if (!prefs.getBoolean("send_error", false) && !prefs.getBoolean("problem", false)
					&& !prefs.getString("send_number", "").equals("")) {
				// Resetting the counter here makes the timeout count from this request and not
				// from an earlier wait.
				waitTicks = 0;
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.show();
			}
			return true;
		case R.id.itemHistory:
			startActivity(new Intent(this, HistoryViewer.class));
			return true;
		case R.id.itemSettings:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.itemHelp:
			startActivity(new Intent(this, Help.class).putExtra("page", 0));
			return true;
		}
		// Returning false for an unhandled item leaves it to the framework.
		return false;
	}
}
