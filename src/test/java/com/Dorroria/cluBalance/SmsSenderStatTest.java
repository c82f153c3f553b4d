/*
 * Checks how the outcome of a request SMS is recorded. After requestBalance sends it, the test
 * replays that request's own sent intent with different result codes. Success is expected to keep
 * the stored action, a no-service failure to store its error text and drop the action, and a later
 * success to clear the error text.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsSenderStatTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Reports a send result through the request's own sent intent, as the radio does. */
	private void result(Intent sent, int code) {
		// Passing the code as the initial result makes it what the receiver reads from
		// getResultCode().
		app.sendOrderedBroadcast(sent, null, null, null, code, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void failureStoresErrorTextAndDropsActionSuccessClearsIt() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("send_number", "000100").putString("send_text", "balance").commit();
		BalanceRequester.requestBalance(app, "manual");
		// The PendingIntent's saved Intent is replayed each time, so the same receiver sees every
		// result.
		Intent sent = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
		result(sent, Activity.RESULT_OK);
		assertEquals("manual", prefs.getString("action", null));
		result(sent, SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals(app.getString(R.string.error_no_service), prefs.getString("send_error_text", null));
		assertFalse(prefs.contains("action"));
		result(sent, Activity.RESULT_OK);
		assertFalse(prefs.contains("send_error_text"));
	}
}
