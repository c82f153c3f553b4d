/*
 * Watches call and data-connection state for the service and schedules a delayed balance request
 * when a call or a data session ends. Going off-hook or connecting sets the service's pending
 * flag; the matching idle or disconnected state clears it and, if after_call or after_data is on,
 * posts the service's message after after_delay seconds.
 */
package com.Dorroria.cluBalance;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

final class CallStateListener extends PhoneStateListener {
	final BalanceRequestService service;
	
	CallStateListener(BalanceRequestService service) {
		this.service = service;
	}
	
	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		// The pending flag means only a call that went off-hook triggers a request; a ringing call
		// that ends unanswered reaches IDLE without it.
		if (state == TelephonyManager.CALL_STATE_IDLE && service.callPending) {
			service.callPending = false;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				service.getApplicationContext());
			
			if (prefs.getBoolean("after_call", false)) {
				Log.i("cluBalance", "after_call, waiting...");
				
				int after_delay = 0;
				
				try {
					// after_delay defaults to 10 seconds; an unparsable value is stored as 0 and
					// the message is posted with no delay.
					after_delay = Integer.parseInt(prefs.getString("after_delay", "10"));
				} catch (NumberFormatException ex) {
					prefs.edit().putString("after_delay", "0").commit();
				}
				
				service.handler.sendEmptyMessageDelayed(service.msgAfterCall, 1000 * after_delay);
			}
		} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
			service.callPending = true;
		}
	}
	
	@Override
	public final void onDataConnectionStateChanged(int state) {
		if (state == TelephonyManager.DATA_DISCONNECTED && service.dataPending) {
			service.dataPending = false;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				service.getApplicationContext());
			
			if (prefs.getBoolean("after_data", false)) {
				Log.i("cluBalance", "after_data, waiting...");
				
				int after_delay = 0;
				
				try {
					after_delay = Integer.parseInt(prefs.getString("after_delay", "10"));
				} catch (NumberFormatException ex) {
					prefs.edit().putString("after_delay", "0").commit();
				}
				
				service.handler.sendEmptyMessageDelayed(service.msgAfterData, 1000 * after_delay);
			}
		} else if (state == TelephonyManager.DATA_CONNECTED) {
			service.dataPending = true;
		}
	}
}
