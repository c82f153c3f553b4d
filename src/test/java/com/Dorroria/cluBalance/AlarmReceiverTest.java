/*
 * Robolectric tests of AlarmReceiver. They check which alarms scheduleAlarms arms, and for each
 * broadcast action whether the request SMS goes out and which action is recorded. setUp gives
 * every test the send number "100" and the text "balance". sent() broadcasts one action, runs the
 * main looper and reports whether an SMS left. The preference flags each test sets decide which
 * automatic requests are held back. The shadows of AlarmManager, SmsManager, TelephonyManager and
 * Toast carry the observed results.
 */
package com.Dorroria.cluBalance;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The shadow keeps the parameters of the last text sent. Clearing it before a check makes a
	 * null afterwards mean that nothing was sent.
	 */
	private ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	@Before
	public void setUp() {
		// commit writes before it returns, so the receiver reads these values.
		prefs.edit().putString("send_number", "100").putString("send_text", "balance").commit();
		sms.clearLastSentTextMessageParams();
	}

	/** Broadcasts action to the app (the manifest receiver) and tells whether a request SMS went out. */
	private boolean sent(String action) {
		sms.clearLastSentTextMessageParams();
		app.sendBroadcast(new Intent(action));
		// Running the main looper delivers the broadcast before the SMS record is read.
		shadowOf(Looper.getMainLooper()).idle();
		return sms.getLastSentTextMessageParams() != null;
	}

	@Test
	public void scheduleAlarmsArmsTimerAndMidnightPair() {
		prefs.edit().putBoolean("timer_enabled", true).putString("timer_interval", "30")
			.putBoolean("midnight_check", true).commit();
		AlarmReceiver.scheduleAlarms(app, true);
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = am.getScheduledAlarms();
		// Three alarms are expected: the 30-minute timer and the two daily checks around midnight.
		assertEquals(3, alarms.size());
		String times = "";
		ShadowAlarmManager.ScheduledAlarm timer = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
			// 30 * 60 * 1000 = 1,800,000 ms picks out the timer; every other alarm must repeat
			// daily.
			if (a.getIntervalMs() == 30 * 60 * 1000)
				timer = a;
			else {
				assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
				assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());
				// Each daily alarm must fall within the next 24 hours, so it is the next
				// occurrence and not one already past.
				assertTrue(a.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(a.getTriggerAtMs());
				// The hour and minute are encoded as hour * 100 + minute, so 23:50 becomes 2350
				// and 00:20 becomes 20.
				times += c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE) + " ";
			}
		}
		// The scheduled list has no fixed order, so both orders of the pair are accepted.
		assertTrue(times, times.equals("2350 20 ") || times.equals("20 2350 "));
		assertEquals(AlarmManager.RTC_WAKEUP, timer.getType());
		// Firing the timer must send the request and record the action "interval".
		am.fireAlarm(timer);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("interval", prefs.getString("action", null));
		assertEquals("balance", sms.getLastSentTextMessageParams().getText());

		prefs.edit().putBoolean("schedule_enabled", false).commit();
		AlarmReceiver.scheduleAlarms(app, true);
		// Scheduling again with schedule_enabled off must remove the three alarms armed above, not
		// only skip arming new ones.
		assertEquals(0, am.getScheduledAlarms().size());
	}

	@Test
	public void externalUpdateBalanceSendsRequest() {
		assertTrue(sent("UPDATE_BALANCE"));
		assertEquals("100", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("balance", sms.getLastSentTextMessageParams().getText());
		// A plain UPDATE_BALANCE broadcast is recorded as "external_request".
		assertEquals("external_request", prefs.getString("action", null));
	}

	@Test
	public void widgetClickSendsManualRequestWithToast() {
		assertTrue(sent("UPDATE_BALANCE_WIDGET_CLICK"));
		assertEquals("manual", prefs.getString("action", null));
		// A widget tap is recorded as "manual" and shows the please-wait toast.
		assertEquals(app.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void automaticRequestsHeldBackByIntervalRoamingAndSchedule() {
		// Setting request_time to now makes the last request only moments old.
		prefs.edit().putLong("request_time", System.currentTimeMillis()).commit();
		assertFalse(sent("UPDATE_BALANCE_INTERVAL"));
		// With min_interval "0", an interval request is no longer held back by how recent the last
		// one was.
		prefs.edit().putString("min_interval", "0").commit();
		assertTrue(sent("UPDATE_BALANCE_INTERVAL"));
		// Roaming holds back the before-midnight check until disable_in_roaming is turned off.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		assertFalse(sent("UPDATE_BALANCE_BEFORE_MIDNIGHT"));
		prefs.edit().putBoolean("disable_in_roaming", false).commit();
		assertTrue(sent("UPDATE_BALANCE_BEFORE_MIDNIGHT"));
		// With schedule_enabled off, neither the after-midnight check nor a plain UPDATE_BALANCE
		// sends anything.
		prefs.edit().putBoolean("schedule_enabled", false).commit();
		assertFalse(sent("UPDATE_BALANCE_AFTER_MIDNIGHT"));
		assertFalse(sent("UPDATE_BALANCE"));
		// a tap asks by hand: no automatic check holds it back
		prefs.edit().putBoolean("disable_in_roaming", true).putString("min_interval", "60").commit();
		assertTrue(sent("UPDATE_BALANCE_WIDGET_CLICK"));
	}
}
