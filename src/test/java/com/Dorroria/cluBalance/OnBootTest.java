/*
 * Checks what the app does on an ACTION_BOOT_COMPLETED broadcast. It stores preferences that turn
 * on the timer and after-call checks along with a balance, sets a SIM operator code and places one
 * 1x1 widget. After the boot broadcast it expects the operator copied into preferences, a
 * repeating alarm, the balance request service started and the widget redrawn from the stored
 * balance.
 */
package com.Dorroria.cluBalance;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnBootTest {

	@Test
	public void bootSyncsSimArmsAlarmsStartsServiceAndDrawsWidgets() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("timer_enabled", true).putBoolean("after_call", true)
			.putFloat("balance", 42.5f).commit();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("25002");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(BalanceWidget1x1.class, R.layout.widget1x1);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the work the broadcast queued on the main looper; without it the asserts would run
		// before the receiver's effects exist.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("25002", prefs.getString("operator", null));
		// 180 minutes in milliseconds: 180 × 60 × 1000 = 10,800,000.
		assertEquals(180 * 60 * 1000, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
			.getNextScheduledAlarm().getIntervalMs());
		assertEquals(BalanceRequestService.class.getName(),
			shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The stored 42.5f is expected to be shown with two decimals.
		assertEquals("42.50", ((TextView) widgets.getViewFor(id).findViewById(R.id.TextViewBalance1x1_Balance)).getText().toString());
	}
}
