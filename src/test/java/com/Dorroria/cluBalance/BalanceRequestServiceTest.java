/*
 * Checks that BalanceRequestService sends the balance request a set delay after one of three
 * events: a call ends, a data connection drops, or an SMS is sent. Each event records its own
 * action. startAndCall stores the send number, the text and a 5-second after_delay, turns on the
 * chosen triggers, starts the service, and moves the shadow call state to off-hook and then to
 * idle. after() advances the main looper's clock and returns the stored action.
 */
package com.Dorroria.cluBalance;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BalanceRequestServiceTest {

	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private BalanceRequestService service;
	private ShadowTelephonyManager phone;
	private ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	/** Starts the service with the given triggers on and ends a call. */
	private void startAndCall(String... triggers) {
		SharedPreferences.Editor editor = prefs.edit().putString("send_number", "100").putString("send_text", "b")
			.putString("after_delay", "5");
		sms.clearLastSentTextMessageParams();
		for (String trigger : triggers)
			editor.putBoolean(trigger, true);
		editor.commit();
		// startCommand(0, 1) starts the service with flags 0 and start id 1.
		service = Robolectric.buildService(BalanceRequestService.class).create().startCommand(0, 1).get();
		phone = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
		// Going off-hook and then idle is what a finished call looks like to the service.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	/** Lets seconds pass and returns the action of the last request. */
	private String after(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return prefs.getString("action", null);
	}

	@Test
	public void requestAfterCallEndsAndDelayPasses() {
		startAndCall("after_call");
		// After 4 seconds, short of the 5-second after_delay, no request has gone out.
		assertNull(after(4));
		assertNull(sms.getLastSentTextMessageParams());
		// One more second makes 5 in all, which reaches after_delay, so the request is sent and
		// recorded as "after_call".
		assertEquals("after_call", after(1));
		assertEquals("100", sms.getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void eachTriggerRecordsItsOwnAction() {
		// min_interval "0" lets the three requests follow each other only seconds apart.
		prefs.edit().putString("min_interval", "0").commit();
		startAndCall("after_call", "after_data", "after_smssent");
		assertEquals("after_call", after(5));

		// getListener returns the listener the service registered. A connect followed by a
		// disconnect must trigger the data request.
		phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		phone.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
		assertEquals("after_data", after(5));

		// the newest row of content://sms/ is a sent one (protocol NULL)
		RoboCursor sent = new RoboCursor();
		sent.setColumnNames(Arrays.asList("_id", "protocol"));
		// One row with _id 7 and a NULL protocol is served as the newest message.
		sent.setResults(new Object[][] { { 7, null } });
		shadowOf(service.getContentResolver()).setCursor(sent);
		service.getContentResolver().notifyChange(Uri.parse("content://sms/sent"), null);
		// The action recorded is "after_sms", even though the trigger key is "after_smssent".
		assertEquals("after_sms", after(8));
		assertEquals(7, prefs.getInt("common_last_sms_id", -1));
		// The service must store the id of the message it handled and close the cursor it read.
		assertTrue(sent.isClosed());
	}
}
