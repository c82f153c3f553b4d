package com.Dorroria.cluBalance;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Watches the SMS content provider, call state and data-connection state, and requests the balance
 * after those events through delayed handler messages.
 */
public class BalanceRequestService extends Service {

	SmsObserver smsObserver;
	CallStateListener phoneListener;
	ContentResolver resolver;
	Handler handler;
	/**
	 * Message codes used by ServiceHandler: msgAfterSms for sent SMS, msgAfterData for data,
	 * msgAfterCall for calls.
	 */
	final int msgAfterSms = 3;
	final int msgAfterData = 2;
	final int msgAfterCall = 1;
	/**
	 * Guards against registering observers twice, since onStart and onStartCommand can run again
	 * while the service is alive.
	 */
	boolean started = false;
	boolean callPending = false;
	boolean dataPending = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void startMonitoring() {
		
		if ( !started) {
			
			started = true;
			
		    // Create a handler for updating the balance with delays
		    handler = new ServiceHandler(); 
		    
			// Create a database observer to monitor messages
			smsObserver = new SmsObserver(this, handler);
			
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		    
			// Cleared on every start so flags from an earlier run cannot hold back requests.
			dataPending = false;
			callPending = false;
			
			// Create a call observer to monitor call stop 
			phoneListener = new CallStateListener(this); 
		    
			int events = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
			    PhoneStateListener.LISTEN_CALL_STATE;
			
			telephonyManager.listen(phoneListener, events);
			
		    // Register the database observer
		    resolver = this.getContentResolver();
		    resolver.registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
		    
		    Log.i("cluBalance","Service started - ok");
		    
		}
		
	}
	
	@Override
    public void onStart(Intent intent, int startId)
    {
    	this.startMonitoring();
    }
	
	@Override 
    public int onStartCommand(Intent intent,int flags,int startId) {	
		this.startMonitoring();
        // The system recreates the service after killing it; startMonitoring never reads the
        // intent, so a null restart intent does no harm.
        return START_STICKY;
    }
	
	@Override 
    public void onDestroy() {
		
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
    	telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    	resolver.unregisterContentObserver(smsObserver);
    	// Queued requests and retries die with the service.
    	handler.removeCallbacksAndMessages(null);
    	
    	started = false;
    	Log.i("cluBalance","Service stopped");
    	
    }
	
	public static void startServiceIfEnabled(Context context) {
		
		// Start the balance request service if the user enabled any of the after-call, after-data or after-SMS checks.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Requires schedule_enabled (default true) plus at least one trigger, and all three
        // triggers default to off.
        if ( preferences.getBoolean("schedule_enabled", true) &&
        	 (	preferences.getBoolean("after_call", false) ||
                preferences.getBoolean("after_data", false) ||
                preferences.getBoolean("after_smssent", false)) ) {
        	context.startService(new Intent(context, BalanceRequestService.class));
        }
		
	}
	  
	/**
	 * Built with no Looper argument, so messages run on the thread that called startMonitoring.
	 */
	private class ServiceHandler extends Handler {
		  
		public ServiceHandler() {
		      super();
		}
		  
		public void handleMessage(android.os.Message message) {
			
		      switch(message.what) {
		      
		      	case msgAfterSms:
		      		BalanceRequester.requestBalance(BalanceRequestService.this,"after_sms");
		      		break;
		      		
		      	// Keeps re-posting itself every 90 s for as long as callPending stays set.
		      	case msgAfterData:
		      		// Update only if no call is in progress
		      		if (! callPending ) {
		      			BalanceRequester.requestBalance(BalanceRequestService.this,"after_data");
		      		} else {
		      			// Retry after 90 seconds
	      				this.sendMessageDelayed(this.obtainMessage(msgAfterData), 90 * 1000);
		      		}
		      		break;
		      		
		      	case msgAfterCall:
		      		// Update only if no call is in progress and no data transfer is pending
		      		if ( ! callPending && ! dataPending ) {
		      			BalanceRequester.requestBalance(BalanceRequestService.this,"after_call");
		      		} else {
		      			// A call still in progress retries in 75 s. Otherwise only data is
		      			// pending, and the retry waits 120 s.
		      			if ( callPending ) {
		      				this.sendMessageDelayed(this.obtainMessage(msgAfterCall), 75 * 1000);
		      			} else {
		      				this.sendMessageDelayed(this.obtainMessage(msgAfterCall), 120 * 1000);
		      			}
		      				
		      		}
		      		break;
		      }
		      
		}

	}
	 
}
