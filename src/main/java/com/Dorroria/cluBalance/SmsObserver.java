package com.Dorroria.cluBalance;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

final class SmsObserver extends ContentObserver {
	final BalanceRequestService service;
	
	public SmsObserver(BalanceRequestService service, Handler handler) {
		super(handler);
		this.service = service;
	}
	
	@Override
	public final boolean deliverSelfNotifications() {
		return false;
	}
	
	@Override
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		Cursor c = null;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				service.getApplicationContext());
			// Defaults to -1, so the first qualifying row counts whatever its id.
			int last_sms_id = prefs.getInt("common_last_sms_id", -1);
			
			if (prefs.getBoolean("after_smssent", false)) {
				Uri uri = Uri.parse("content://sms/");
				c = service.getContentResolver().query(uri, null, null, null, null);
				c.moveToNext();
				int id = c.getInt(c.getColumnIndex("_id"));
				
				if ((c.getString(c.getColumnIndex("protocol")) == null) && (id > last_sms_id)) {
					prefs.edit().putInt("common_last_sms_id", id).commit();
					int after_delay = 0;
					
					try {
						after_delay = Integer.parseInt(prefs.getString("after_delay", "10"));
					} catch (NumberFormatException ex) {
						prefs.edit().putString("after_delay", "0").commit();
					}
					
					Log.i("cluBalance", "after_sms, waiting...");
					
					// Removing a pending message first merges a burst of changes into one request;
					// the delay is 3 s plus after_delay, so 10 gives 13000 ms.
					service.handler.removeMessages(service.msgAfterSms);
					service.handler.sendEmptyMessageDelayed(service.msgAfterSms, 3000 + 1000 * after_delay);
				}
			}
		} catch (Exception ex) {
			//Ignore it.
		} finally {
			if (c != null)
				c.close();
		}
	}
}
