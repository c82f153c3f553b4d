/*
 * Keeps the app's balance-check alarms registered with AlarmManager and turns their broadcasts
 * into balance requests. scheduleAlarms reads the shared preferences to set a repeating interval
 * alarm and a pair of daily alarms near midnight. It touches each group only when forced or when
 * that group's PendingIntent does not exist yet. onReceive maps each incoming action to a source
 * tag for BalanceRequester.requestBalance, then starts the monitoring service if it is enabled and
 * refreshes the widgets.
 */
package com.Dorroria.cluBalance;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * These actions are shared by the scheduled PendingIntents and the onReceive branches.
	 * PendingIntents are matched by action, so the three stay distinct even though all use request
	 * code 0.
	 */
	static final Intent intervalIntent = new Intent("UPDATE_BALANCE_INTERVAL");
	static final Intent beforeMidnightIntent = new Intent("UPDATE_BALANCE_BEFORE_MIDNIGHT");
    static final Intent afterMidnightIntent = new Intent("UPDATE_BALANCE_AFTER_MIDNIGHT");
    
    public static void scheduleAlarms(Context context, boolean forceUpdate) {
    	
        boolean alarmIntervalIsNotSet = false;
    	boolean alarmDayStartIsNotSet = false;

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. That is taken to mean
        // the interval alarm was never set, so the PendingIntent is created and marked for
        // scheduling.
        PendingIntent alarmIntervalSender = PendingIntent.getBroadcast(context, 0, intervalIntent, PendingIntent.FLAG_NO_CREATE);
        if ( alarmIntervalSender == null ) {
        	alarmIntervalSender = PendingIntent.getBroadcast(context, 0, intervalIntent, 0);
            alarmIntervalIsNotSet = true;
        }
        
        PendingIntent beforeMidnightAlarmSender = PendingIntent.getBroadcast(context, 0, beforeMidnightIntent, PendingIntent.FLAG_NO_CREATE);
    	PendingIntent afterMidnightAlarmSender = PendingIntent.getBroadcast(context, 0, afterMidnightIntent, PendingIntent.FLAG_NO_CREATE);
    	// The two midnight alarms are handled as one unit: if either is missing, both are
    	// recreated and rescheduled together.
    	if ( beforeMidnightAlarmSender == null || afterMidnightAlarmSender == null) {
    		beforeMidnightAlarmSender = PendingIntent.getBroadcast(context, 0, beforeMidnightIntent, 0);
    	    afterMidnightAlarmSender = PendingIntent.getBroadcast(context, 0, afterMidnightIntent, 0);
    	    alarmDayStartIsNotSet = true;
    	}
        
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        int interval = 0;
        try {
        	if (preferences.getBoolean("schedule_enabled", true) && preferences.getBoolean("timer_enabled", false)) {
        		interval = Integer.parseInt(preferences.getString("timer_interval", "180"));
            }
        } catch (NumberFormatException e) {
        	// An unparseable interval is overwritten with "0". interval stays 0, so the branch
        	// below cancels the alarm and sets none.
        	SharedPreferences.Editor editor = preferences.edit();
            editor.putString("timer_interval", "0").commit();
        }
                
        // schedule_enabled gates every option; with it off, wakeup and day_start are false and
        // interval stays 0.
        boolean wakeup = preferences.getBoolean("schedule_enabled", true) && preferences.getBoolean("timer_wakeup", true);
        boolean day_start = preferences.getBoolean("schedule_enabled", true) && preferences.getBoolean("midnight_check", false);
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
       
        if ( forceUpdate || alarmIntervalIsNotSet ) {
        	am.cancel(alarmIntervalSender);
        	if ( interval > 0) {
        		long triggerTime = System.currentTimeMillis();
        		int alarmType = wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        		// The first trigger is one minute from now, then every interval minutes; for the
        		// default "180" the period is 180 * 60 * 1000 = 10,800,000 ms.
        		am.setRepeating(alarmType, triggerTime + 60 * 1000, interval * 60 * 1000, alarmIntervalSender); 
        	}
        }
        
        if ( forceUpdate || alarmDayStartIsNotSet ) {

    		// Cancel any pending alarms
    		am.cancel(beforeMidnightAlarmSender);
    		am.cancel(afterMidnightAlarmSender);
    	

            if (day_start) {
            	Calendar beforeMidnight = Calendar.getInstance();
                Calendar afterMidnight = Calendar.getInstance();
                Calendar now = Calendar.getInstance();
                beforeMidnight.set(Calendar.HOUR_OF_DAY,23);
                beforeMidnight.set(Calendar.MINUTE, 50);	
                beforeMidnight.set(Calendar.SECOND, 0);
            	// If 23:50 has already passed today, the alarm moves to tomorrow; at 23:55 the
            	// first alarm fires at 23:50 the next day.
            	if ( beforeMidnight.getTimeInMillis() < now.getTimeInMillis() ) {
            		beforeMidnight.add(Calendar.DATE, 1);
            	}
            	afterMidnight.set(Calendar.HOUR_OF_DAY,0);
                afterMidnight.set(Calendar.MINUTE, 20);	
                afterMidnight.set(Calendar.SECOND, 0);
            	// 00:20 today is in the past at any time after 00:20, so this normally moves it to
            	// tomorrow; at 10:00 the first alarm fires at 00:20 the next day.
            	if ( afterMidnight.getTimeInMillis() < now.getTimeInMillis() ) {
            		afterMidnight.add(Calendar.DATE, 1);
            	}
            	    	
            	// Both daily alarms always use RTC_WAKEUP, whatever the timer_wakeup preference
            	// that governs the interval alarm.
            	am.setRepeating(AlarmManager.RTC_WAKEUP, beforeMidnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, beforeMidnightAlarmSender);
            	am.setRepeating(AlarmManager.RTC_WAKEUP, afterMidnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, afterMidnightAlarmSender);
            	
            }
        }
           
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// Each action maps to a source tag. An unrecognised action requests nothing but still
    	// reaches the service start and widget refresh below.
    	if (intent.getAction().equals("UPDATE_BALANCE"))
        {
            BalanceRequester.requestBalance(context,"external_request");
        } else if (intent.getAction().equals("UPDATE_BALANCE_INTERVAL")) {
            BalanceRequester.requestBalance(context,"interval");
        } else if (intent.getAction().equals("UPDATE_BALANCE_BEFORE_MIDNIGHT")) {
        	BalanceRequester.requestBalance(context,"before_midnight");
        } else if (intent.getAction().equals("UPDATE_BALANCE_AFTER_MIDNIGHT")) {
        	BalanceRequester.requestBalance(context,"after_midnight");
        } else if (intent.getAction().equals("UPDATE_BALANCE_WIDGET_CLICK")) {
        	BalanceRequester.requestBalance(context,"manual");
        	// Only the widget-click path shows the please_wait toast; the scheduled and external
        	// paths run without one.
        	Toast toast = Toast.makeText(context, context.getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT);
        	toast.show();
        }
    	
    	// This runs on every broadcast; repeated starts do nothing more because startMonitoring
    	// returns early once started is set.
    	BalanceRequestService.startServiceIfEnabled(context);
    	
    	MainActivity.refreshWidgets(context);
        
    }

}
