/*
 * Sends the balance-request SMS set in preferences and records when and why it was sent.
 * requestBalance first syncs SIM preferences and does nothing while the problem flag is set.
 * Requests whose action is neither null nor manual are automatic and must pass three gates:
 * scheduling enabled, not roaming when roaming is excluded, and enough time since the stored time
 * and request_time. On success it stores the action and request time and clears send_error; an
 * exception while sending sets send_error instead.
 */
package com.Dorroria.cluBalance;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class BalanceRequester {
	public static void requestBalance(Context context, String action) {
		MainActivity.syncSimPreferences(context);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (!prefs.getBoolean("problem", false)) {
			long currentTime = System.currentTimeMillis();
			
			// A null action skips these checks like a manual one, then reuses the stored action.
			if (action != null && !(action.equals("manual"))) {
				//We check if automatic requests are enabled
				if (!(prefs.getBoolean("schedule_enabled", true))) {
					Log.i("cluBalance", "Requesting balance (" + action
						+ "): automatic requests are disabled! " + "I will not request balance.");
					return;
				}
				
				//We check if we should not request balance during roaming automatically
				if (prefs.getBoolean("disable_in_roaming", true)) {
					TelephonyManager manager = (TelephonyManager)
						context.getSystemService(Context.TELEPHONY_SERVICE);
					
					if (manager.isNetworkRoaming()) {
						Log.i("cluBalance", "Requesting balance (" + action
							+ "): I'm in roaming! I will not request balance.");
						return;
					}
				}
				
				//We check if requests come too often automatically
				int minInterval;
				
				try {
					// min_interval is in seconds, default 60; an unparsable value is replaced by 0
					// in preferences, which turns this gate off.
					minInterval = Integer.parseInt(prefs.getString("min_interval", "60"));
				} catch (Exception ex) {
					minInterval = 0;
					prefs.edit().putString("min_interval", "0").commit();
				}
				
				long time = prefs.getLong("time", 0L);
				long requestTime = prefs.getLong("request_time", 0L);
				
				// Math.abs makes a stored time in the future count as recent too. With
				// min_interval 60 and a request 30 s ago, 30000 < 60000 and this call returns.
				if (Math.abs(currentTime - time) < minInterval * 1000 ||
					Math.abs(currentTime - requestTime) < minInterval * 1000) {
					Log.i("cluBalance", "Requesting balance (" + action
						+ "): Requests come too often. I will not request balance.");
					return;
				}
			}
			
			if (action == null)
				action = prefs.getString("action", "unknown");
			
			SharedPreferences.Editor editor = prefs.edit();
			
			try {
				String sendNumber = prefs.getString("send_number", "");
				String sendText = prefs.getString("send_text", "");
				
				// With no number set nothing is sent, yet the action and request_time below are
				// still recorded.
				if (!(sendNumber.equals(""))) {
					Log.i("cluBalance", "Requesting balance (" + action + ")");
					
					SmsManager manager = SmsManager.getDefault();
					Intent sentI = new Intent("SMS_SENT");
					Intent deliveredI = new Intent("SMS_DELIVERED");
					PendingIntent sentBI = PendingIntent.getBroadcast(context, 0, sentI, 0);
					PendingIntent deliveredBI = PendingIntent.getBroadcast(context, 0, deliveredI, 0);
					
					manager.sendTextMessage(sendNumber, null, sendText,
						sentBI, deliveredBI);
				}
				
				editor.putBoolean("send_error", false);
				editor.remove("send_error_text");
				editor.putString("action", action);
				editor.putLong("request_time", currentTime);
			} catch (Exception ex) {
				editor.putBoolean("send_error", true);
			}
			
			editor.commit();
		}
	}
}
