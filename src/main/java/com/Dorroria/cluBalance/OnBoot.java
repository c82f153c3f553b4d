/*
 * On each broadcast received, syncs SIM preferences, reschedules alarms, calls
 * BalanceRequestService.startServiceIfEnabled, then refreshes the widgets, in that order.
 */
package com.Dorroria.cluBalance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		MainActivity.syncSimPreferences(ctx);
		AlarmReceiver.scheduleAlarms(ctx, false);
		BalanceRequestService.startServiceIfEnabled(ctx);

		MainActivity.refreshWidgets(ctx);
	}

}
