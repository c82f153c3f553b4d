/*
 * Feeds hand-built SMS-DELIVER PDUs to the app as SMS_RECEIVED broadcasts and checks how replies
 * are parsed, filtered and stored. The checks cover balance and counter preferences, history rows,
 * widget text and the request SMS sent in response. setUp registers two reply numbers, a request
 * number and text, and a zero minimum interval, then forgets earlier sent SMS so sentTo() sees
 * only this test's requests. pdu() encodes one part, sms() broadcasts all parts and idles the
 * looper, and rows() and f() read the results back.
 */
package com.Dorroria.cluBalance;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
	private static final String OP = "+79001112233";
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("recv_number", "000100;" + OP).putString("send_number", "000100")
			.putString("send_text", "balance").putString("min_interval", "0").commit();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** An SMS-DELIVER PDU in UCS2 sent at 2024-01-15 12:minute UTC; several parts get a concatenation header. */
	private static byte[] pdu(String from, int minute, String text, int part, int parts) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String d = from.replace("+", "");
		o.write(0);
		// 0x04 alone, or 0x44 when the text is split: the added 0x40 bit tells the receiver a
		// concatenation header precedes the text.
		o.write(parts > 1 ? 0x44 : 0x04);
		o.write(d.length());
		// 0x91 marks an international number with a leading plus, 0x81 any other; the length byte
		// before it counts digits, not octets.
		o.write(from.startsWith("+") ? 0x91 : 0x81);
		d += "F";
		for (int i = 0; i + 1 < d.length(); i += 2)
			o.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
		byte[] ud = text.getBytes("UTF-16BE");
		// The minute uses the same swapped-nibble form, so minute 12 becomes 0x21; the 8 before
		// the time selects UCS2 text.
		o.write(new byte[] { 0, 8, 0x42, 0x10, 0x51, 0x21, (byte) (minute % 10 << 4 | minute / 10), 0, 0 });
		o.write(ud.length + (parts > 1 ? 6 : 0));
		if (parts > 1)
			o.write(new byte[] { 5, 0, 3, 7, (byte) parts, (byte) part });
		o.write(ud);
		return o.toByteArray();
	}

	/** Delivers an SMS_RECEIVED broadcast of the parts as the platform does. */
	private void sms(String from, int minute, String... parts) throws Exception {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(from, minute, parts[i], i + 1, parts.length);
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
			.putExtra("pdus", pdus).putExtra("format", "3gpp"), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The values of expr for every history row, oldest first, each ended by "|". */
	private String rows(String expr) {
		Cursor c = new BalanceDatabase(app).getReadableDatabase().rawQuery(
			"SELECT " + expr + " FROM history ORDER BY _id", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(0)).append('|');
		c.close();
		return sb.toString();
	}

	private float f(String key) {
		return prefs.getFloat(key, -999);
	}

	/** The number the last request SMS went to, then forgets it. */
	private String sentTo() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		String to = sms.getLastSentTextMessageParams() == null ? null : sms.getLastSentTextMessageParams().getDestinationAddress();
		sms.clearLastSentTextMessageParams();
		return to;
	}

	@Test
	public void replyFromListedNumberStoresBalanceCountersHistoryAndRefreshesWidgets() throws Exception {
		// the last balance came a year ago, so the day's and month's counters start again
		Calendar yearAgo = Calendar.getInstance();
		yearAgo.add(Calendar.YEAR, -1);
		prefs.edit().putFloat("balance", 100).putLong("time", yearAgo.getTimeInMillis()).putString("action", "manual")
			.putFloat("today_price", -1).putFloat("month_price", -1).putFloat("total_price", -1).commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(BalanceWidget1x1.class, R.layout.widget1x1);
		sms(OP, 1, "Баланс 90,50р.");
		sms(OP, 2, "Баланс 100,50р.");
		assertEquals(100.5f, f("balance"), 0.001);
		assertEquals(10f, f("last_price"), 0.001);
		// 100 to 90.5 is -9.5. The year-old time restarts today, month and year from 0, so each
		// reads -9.5, while total goes from -1 to -10.5. Then 90.5 to 100.5 adds 10 to every plus
		// counter and becomes the last price.
		assertEquals("-9.5 -9.5 -9.5 -10.5 10.0 10.0 10.0 10.0", f("today_price") + " " + f("month_price") + " "
			+ f("year_price") + " " + f("total_price") + " " + f("today_plus") + " " + f("month_plus") + " "
			+ f("year_plus") + " " + f("total_plus"));
		// The first row is expected to take the stored action, which is then consumed, so the
		// second row reads unknown.
		assertEquals("manual Баланс 90,50р.|unknown Баланс 100,50р.|", rows("action || ' ' || raw_message"));
		assertEquals("100.50", ((TextView) widgets.getViewFor(id).findViewById(R.id.TextViewBalance1x1_Balance)).getText().toString());
	}

	@Test
	public void ignoredAndFilteredRepliesAreNotStoredAndPaymentSmsRequestsBalance() throws Exception {
		prefs.edit().putString("ignore", "реклама").putString("filter", "баланс").putString("after_sms", "000100").commit();
		sms("000100", 1, "Реклама! Баланс 5000р");
		assertNull(sentTo());
		// A text from the after_sms number without the filter word is expected to send a request
		// and record the payment action, but to store no balance.
		sms("000100", 2, "Платеж 300р принят");
		assertEquals("000100", sentTo());
		assertEquals("payment", prefs.getString("action", ""));
		assertFalse(prefs.contains("balance"));
		assertEquals("", rows("balance"));
		// the payment sender, written as the phone field takes it, outside the reply numbers
		prefs.edit().putString("recv_number", "000100").putString("after_sms", OP).commit();
		sms(OP, 3, "Зачислено 300р");
		assertEquals("000100", sentTo());
	}

	@Test
	public void amountRules() throws Exception {
		prefs.edit().putString("minus", "долг").commit();
		sms(OP, 1, "Ваш долг 25,30р. Платите");
		prefs.edit().putString("minus", "").putString("parse_after", "остаток").putString("razr", " ").commit();
		sms(OP, 2, "Списано 300р. Остаток 1 234,56р.");
		prefs.edit().putBoolean("kopeyki", true).commit();
		sms(OP, 3, "Остаток 12 руб 5 коп");
		sms(OP, 4, "Остаток 45 коп.");
		prefs.edit().putBoolean("kopeyki", false).putString("parse_after", "").putString("minus", "долг")
			.putBoolean("math_inverse", true).putString("math_add", "100").commit();
		sms(OP, 5, "Долг 50р");
		// In order: the minus word negates 25.30; parse_after skips the 300 and the space
		// separator joins 1 234,56; kopeyki gives 12.05 and 0.45. The last reply, 50 with the
		// minus word, inversion and an added 100, must give 150.
		assertEquals("-25.3|1234.56|12.05|0.45|150|", rows("ROUND(balance, 2)"));
	}

	@Test
	public void unconfirmedOlderAndProblemRepliesLeaveBalance() throws Exception {
		prefs.edit().putFloat("balance", 100).putBoolean("megafon_fix", true).putString("action", "manual").commit();
		// With megafon_fix, a first reply is held back and the request is sent again; the same
		// amount a second time is accepted with no new request.
		sms(OP, 10, "Баланс 90р");
		assertEquals(100f, f("balance"), 0);
		assertEquals("000100", sentTo());
		sms(OP, 11, "Баланс 90р");
		assertEquals(90f, f("balance"), 0);
		assertNull(sentTo());
		prefs.edit().putBoolean("megafon_fix", false).commit();
		// Minute 5 is older than the reply accepted at minute 11, and the problem flag blocks the
		// next reply; both must leave the balance at 90 and add no row.
		sms(OP, 5, "Баланс 80р");
		prefs.edit().putBoolean("problem", true).commit();
		sms(OP, 12, "Баланс 70р");
		assertEquals(90f, f("balance"), 0);
		assertEquals("manual 90.0|", rows("action || ' ' || balance"));
	}

	@Test
	public void twoPartReplyFromPlusNumberIsStoredWhole() throws Exception {
		sms(OP, 1, "Уважаемый абонент, ваш ", "баланс 42,10р.");
		assertEquals(42.1f, f("balance"), 0.001);
		assertEquals("Уважаемый абонент, ваш баланс 42,10р.", prefs.getString("rawBalance", ""));
		assertEquals("Уважаемый абонент, ваш баланс 42,10р.|", rows("raw_message"));
	}
}
