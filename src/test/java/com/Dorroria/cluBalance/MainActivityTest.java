/*
 * Robolectric tests of MainActivity and its static helpers, with state passed through the default
 * SharedPreferences and, for history, the BalanceDatabase table. Tests start the activity, drive
 * menu items and dialogs, and call LicenseCallback directly to decide whether requests are
 * allowed. They follow a balance request from the shadow SmsManager's sent message to the progress
 * dialog closing on a reply, a failure or a timeout. formatAmount, buildProgressBar,
 * refreshFromHistory, refreshWidgets and isProVersion are called directly with the application
 * context.
 */
package com.Dorroria.cluBalance;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the screen and answers its licence check as an allowing server would. */
	private MainActivity startAllowed() {
		// A request target is needed for Check now, and time 1000 is an earlier reply, so a reply
		// is later shown by storing a time after request_time.
		prefs.edit().putString("send_number", "000100").putString("send_text", "b").putLong("time", 1000).commit();
		MainActivity activity = start();
		// The callback is built after the activity starts and has no activity set, so it shows no
		// dialogs.
		new LicenseCallback(app).a();
		return activity;
	}

	private static void idle(int seconds) {
		// idleFor advances the looper clock and runs tasks that fall due; idle(0) runs only those
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	private static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle(0);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	private static boolean waiting() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The request is taken to be waiting while the latest dialog is a ProgressDialog that is
		// still showing.
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	@Test
	public void startShowsStoredValuesAndLicenceRefusal() {
		// GregorianCalendar months are 0-based, so this is 5 March 2024 14:07, shown below as
		// "05.03.2024 14:07".
		long time = new GregorianCalendar(2024, 2, 5, 14, 7).getTimeInMillis();
		prefs.edit().putFloat("balance", 12.5f).putFloat("last_price", -1.5f).putFloat("today_price", -3f)
			.putFloat("month_price", -10f).putLong("time", time).putString("currency", "rub").commit();
		MainActivity activity = start();
		assertEquals("12.50 rub", text(activity, R.id.TextViewBalance));
		assertEquals("Last change: -1.50 rub", text(activity, R.id.TextViewLastPrice));
		assertEquals("Today: -3.00 rub", text(activity, R.id.TextViewToday));
		assertEquals("This month: -10.00 rub", text(activity, R.id.TextViewMonth));
		assertEquals("Last reply: 05.03.2024 14:07", text(activity, R.id.TextViewTime));
		// Before any licence answer the status shows a problem and the problem flag is stored.
		assertEquals(app.getString(R.string.status_problem), text(activity, R.id.TextViewStatus));
		assertTrue(prefs.getBoolean("problem", false));
		// The screen is expected to show a balance changed in the preferences within one second,
		// without being restarted.
		prefs.edit().putFloat("balance", 7f).commit();
		idle(1);
		assertEquals("7.00 rub", text(activity, R.id.TextViewBalance));

		// In dialog 12 the positive button opens contact_url in a viewer and leaves the screen
		// open, while the negative button finishes the activity.
		Dialog refused = shadowOf(activity).getDialogById(12);
		assertTrue(refused.isShowing());
		click(refused, AlertDialog.BUTTON_POSITIVE);
		Intent contact = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		assertEquals(app.getString(R.string.contact_url), contact.getDataString());
		assertFalse(activity.isFinishing());
		click(refused, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void licenceAnswersShowTheirDialogsAndRefusalBlocksRequests() {
		prefs.edit().putString("send_number", "000100").putString("send_text", "b").commit();
		MainActivity activity = start();
		// Earlier sends are cleared so the null check proves that Check now sent nothing and
		// showed no wait before any licence answer.
		sms().clearLastSentTextMessageParams();
		shadowOf(activity).clickMenuItem(R.id.itemCheckNow);
		assertNull(sms().getLastSentTextMessageParams());
		assertFalse(waiting());

		LicenseCallback callback = new LicenseCallback(app);
		// The activity is set so the callback's dialogs appear on this screen and can be looked up
		// by id.
		callback.activity = activity;
		callback.a();
		assertFalse(prefs.getBoolean("problem", false));
		callback.a(291);
		assertTrue(prefs.getBoolean("problem", false));
		assertTrue(shadowOf(activity).getDialogById(13).isShowing());
		callback.a();
		callback.b(4);
		assertTrue(prefs.getBoolean("problem", false));
		Dialog error = shadowOf(activity).getDialogById(14);
		assertTrue(error.isShowing());
		// Dialog 14's negative button closes the screen.
		click(error, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checkNowSendsRequestAndWaitsForReply() {
		MainActivity activity = startAllowed();
		shadowOf(activity).clickMenuItem(R.id.itemCheckNow);
		// The request goes to send_number with send_text as its body, and the wait still shows one
		// second later.
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals("000100", sent.getDestinationAddress());
		assertEquals("b", sent.getText());
		idle(1);
		assertTrue(waiting());
		// A reply time newer than request_time ends the wait within the next second.
		prefs.edit().putLong("time", prefs.getLong("request_time", 0) + 1).commit();
		idle(1);
		assertFalse(waiting());
	}

	@Test
	public void waitEndsOnSendFailureOrTimeout() {
		MainActivity activity = startAllowed();
		shadowOf(activity).clickMenuItem(R.id.itemCheckNow);
		assertTrue(waiting());
		try {
			// The sent PendingIntent is fired with a radio-off result, as the radio would report
			// it; the checked exception of send is wrapped so the test fails on it.
			sms().getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
		idle(1);
		assertFalse(waiting());
		assertEquals(app.getString(R.string.error_radio_off), text(activity, R.id.TextViewStatus));

		// A request that throws: its send_error comes before the radio's older answer.
		prefs.edit().putString("send_text", "").commit();
		shadowOf(activity).clickMenuItem(R.id.itemCheckNow);
		// With an empty send_text no wait is shown, and one second later the send error replaces
		// the radio-off status.
		assertFalse(waiting());
		idle(1);
		assertEquals(app.getString(R.string.status_send_error), text(activity, R.id.TextViewStatus));

		prefs.edit().putString("send_text", "b").commit();

		shadowOf(activity).clickMenuItem(R.id.itemCheckNow);
		// Without a reply the wait still shows after 59 seconds and is gone after 61, so the
		// timeout lies between them.
		idle(59);
		assertTrue(waiting());
		idle(2);
		assertFalse(waiting());
	}

	/** First start with this SIM operator: dialog 1 is up; answers it with yes. */
	private MainActivity answerPreset(String operator) {
		// A SIM operator and name are set before the first start so the screen offers a preset in
		// dialog 1.
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSimOperator(operator);
		shadowOf(manager).setSimOperatorName("Op");
		MainActivity activity = start();
		Dialog offer = shadowOf(activity).getDialogById(1);
		assertTrue(offer.isShowing());
		click(offer, AlertDialog.BUTTON_POSITIVE);
		return activity;
	}

	private static boolean showing(MainActivity activity, int id) {
		Dialog dialog = shadowOf(activity).getDialogById(id);
		return dialog != null && dialog.isShowing();
	}

	@Test
	public void firstStartAppliesOperatorPreset() {
		// For 25001 the preset fills the send number, text and receive number, and dialog 3
		// follows.
		MainActivity activity = answerPreset("25001");
		assertEquals("111", prefs.getString("send_number", ""));
		assertEquals("11", prefs.getString("send_text", ""));
		assertEquals("111", prefs.getString("recv_number", ""));
		assertTrue(showing(activity, 3));
	}

	@Test
	public void presetMissingOrNoOperatorShowsItsDialog() {
		// No SIM operator leads to dialog 7, and an operator with no preset leads to dialog 2;
		// neither shows dialog 3 or stores a send number.
		MainActivity activity = answerPreset("");
		assertTrue(showing(activity, 7));
		assertFalse(showing(activity, 3));
		activity = answerPreset("99999");
		assertTrue(showing(activity, 2));
		assertFalse(showing(activity, 3));
		assertEquals("", prefs.getString("send_number", ""));
	}

	@Test
	public void formatAmountRules() {
		// Amounts have two decimals rounded to the nearest value, so 1.234 gives 1.23 and 1.236
		// gives 1.24; the currency appears only after it is stored.
		assertEquals("5.00", MainActivity.formatAmount(app, 5f, true, false));
		assertEquals("-1.50", MainActivity.formatAmount(app, -1.5f, false, true));
		assertEquals("0.00", MainActivity.formatAmount(app, 0f, false, true));
		prefs.edit().putString("currency", "rub").commit();
		assertEquals("+1.23 rub", MainActivity.formatAmount(app, 1.234f, true, true));
		assertEquals("1.24", MainActivity.formatAmount(app, 1.236f, false, false));
	}

	private int[] bar(float balance) {
		prefs.edit().putFloat("balance", balance).commit();
		return MainActivity.buildProgressBar(app);
	}

	@Test
	public void progressBarRules() {
		// With progressbar_enabled unset the bar is 100 transparent pixels whatever the balance.
		assertArrayEquals(new int[100], bar(80));
		prefs.edit().putBoolean("progressbar_enabled", true).putString("progressbar_min", "-100")
			.putString("progressbar_max", "100").commit();
		// On -100..100 each pixel is 2 units, so filled = (balance + 100) / 2: 80 fills 90, 40
		// fills 70, -20 fills 40 and -80 fills 10. The colour runs from green through dark green
		// and yellow to red as the balance drops.
		int[][] cases = { { 80, 0xFF00FF00 }, { 40, 0xFF008000 }, { -20, 0xFFFFFF00 }, { -80, 0xFFFF0000 } };
		for (int[] c : cases) {
			int[] pixels = bar(c[0]);
			int filled = (c[0] + 100) / 2;
			assertEquals(c[1], pixels[filled - 1]);
			assertEquals(0, pixels[filled]);
		}
		// The custom red is stored without alpha and drawn opaque, and inverting fills from the
		// right: -80 fills indices 90 to 99.
		prefs.edit().putInt("progressbar_color_red", 0x123456).putBoolean("progressbar_inverted", true).commit();
		int[] pixels = bar(-80);
		assertEquals(0xFF123456, pixels[90]);
		assertEquals(0, pixels[89]);
		// A balance below the minimum draws nothing, and one above the maximum fills the bar, so
		// even inverted index 0 is green.
		assertArrayEquals(new int[100], bar(-150));
		assertEquals(0xFF00FF00, bar(500)[0]);
	}

	/**
	 * Derived values make the newest row recognisable: balance 20 gives last_price 2, month_price
	 * -20 and sms_time 1995.
	 */
	private static ContentValues row(long time, String sim, float balance) {
		ContentValues values = new ContentValues();
		values.put("time", time);
		values.put("sms_time", time - 5);
		values.put("sim_serial", sim);
		values.put("balance", balance);
		values.put("last_price", balance / 10);
		values.put("month_price", -balance);
		return values;
	}

	@Test
	public void refreshFromHistoryTakesNewestRemainingRow() {
		prefs.edit().putString("sim_current", "S1").commit();
		SQLiteDatabase db = new BalanceDatabase(app).getWritableDatabase();
		// After deleting the 3000 row, the newest S1 row is 2000; the newer S2 row belongs to
		// another SIM and is ignored.
		db.insert("history", null, row(1000, "S1", 10));
		db.insert("history", null, row(2000, "S1", 20));
		db.insert("history", null, row(3000, "S1", 30));
		db.insert("history", null, row(5000, "S2", 50));
		db.delete("history", "time = 3000", null);
		MainActivity.refreshFromHistory(app, false);
		assertEquals(20f, prefs.getFloat("balance", 0), 0);
		assertEquals(2f, prefs.getFloat("last_price", 0), 0);
		assertEquals(-20f, prefs.getFloat("month_price", 0), 0);
		assertEquals(2000, prefs.getLong("time", 0));
		assertEquals(1995, prefs.getLong("smstime", 0));
		// A newer row with no change is skipped unless update_zero is set; with it set, its zero
		// last_price and balance 25 are taken.
		ContentValues unchanged = row(4000, "S1", 25);
		unchanged.put("last_price", 0);
		db.insert("history", null, unchanged);
		MainActivity.refreshFromHistory(app, false);
		assertEquals(2f, prefs.getFloat("last_price", 0), 0);
		prefs.edit().putBoolean("update_zero", true).commit();
		MainActivity.refreshFromHistory(app, false);
		assertEquals(0f, prefs.getFloat("last_price", 1), 0);
		// With no S1 rows left the refresh changes nothing, so the balance stays 25 from the
		// previous run.
		db.delete("history", "sim_serial = 'S1'", null);
		db.close();
		MainActivity.refreshFromHistory(app, false);
		assertEquals(25f, prefs.getFloat("balance", 0), 0);
	}

	@Test
	public void trayNotificationFollowsSetting() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the tray icon on, refreshing shows an ongoing notification titled with the balance
		// that opens MainActivity; turning it off removes every notification.
		prefs.edit().putBoolean("show_tray_icon", true).putFloat("balance", 12.5f).commit();
		MainActivity.refreshWidgets(app);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("12.50", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(),
			shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		prefs.edit().putBoolean("show_tray_icon", false).commit();
		MainActivity.refreshWidgets(app);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void proVersionOnlyWithPaidPackage() {
		// No package is installed at first, so the paid version is off until a package with the
		// paid name is added.
		assertFalse(MainActivity.isProVersion(app));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.Dorroria.cluBalancePro";
		shadowOf(app.getPackageManager()).installPackage(info);
		assertTrue(MainActivity.isProVersion(app));
	}
}
