/*
 * Drives the settings activity and the colour picker under Robolectric and checks what they
 * change. Scheduling switches arm or cancel the repeating alarm and start or stop the request
 * service, look settings redraw placed widgets, and the picker returns an opaque colour. Clearing
 * counters asks first, then removes counters and history but keeps the balance. Each test opens
 * its own activity through open() or picker(), and clicks go through click() so the preferences'
 * own handlers run.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static Preferences open() {
		// setup() takes the activity through create, start and resume, so its preference screen
		// exists before findPreference is used.
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private static void click(Preferences settings, String key) {
		// performClick with the screen follows the same path as a tap: a checkbox toggles its
		// value and its change listener fires.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	private static ColorSelectDialog picker(int start, int deflt) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorSelectDialog.class);
		intent.putExtra("start_color", start).putExtra("default_color", deflt);
		return Robolectric.buildActivity(ColorSelectDialog.class, intent).setup().get();
	}

	@Test
	public void schedulingChangeRearmsAlarmsAndService() {
		Preferences settings = open();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowApplication shadowApp = shadowOf(app);
		// One click on the timer switch must leave exactly one alarm, repeating every 180 minutes
		// (10,800,000 ms).
		click(settings, "timer_enabled");
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(180 * 60 * 1000L, alarms.getScheduledAlarms().get(0).interval);
		click(settings, "after_call");
		assertEquals(BalanceRequestService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		// The overall schedule switch is expected to cancel every alarm and stop the service that
		// after_call started.
		click(settings, "schedule_enabled");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(BalanceRequestService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void lookChangeRedrawsWidgetsAndPickedColourIsStored() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(BalanceWidget1x1.class, R.layout.widget1x1);
		Preferences settings = open();
		Preference style = settings.findPreference("widget_style");
		// The change listener is called directly with the new value and must accept it; the widget
		// background is then expected to be the alternate drawable.
		assertTrue(style.getOnPreferenceChangeListener().onPreferenceChange(style, "modern"));
		ImageView background = (ImageView) widgets.getViewFor(id).findViewById(R.id.ImageViewWidget1x1);
		assertEquals(R.drawable.widget_1x1_alt, shadowOf(background.getDrawable()).getCreatedFromResId());

		click(settings, "widget_text_color");
		Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
		// With no colour stored, the picker is expected to start from opaque white.
		assertEquals(0xffffffff, started.getIntExtra("start_color", 0));
		// A cancelled result must leave the preference unset; an OK result must store the returned
		// colour and recolour the widget's balance text.
		shadowOf(settings).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertFalse(prefs.contains("widget_text_color"));
		shadowOf(settings).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("color", 0xff102030));
		assertEquals(0xff102030, prefs.getInt("widget_text_color", 0));
		TextView balance = (TextView) widgets.getViewFor(id).findViewById(R.id.TextViewBalance1x1_Balance);
		assertEquals(0xff102030, balance.getCurrentTextColor());
	}

	@Test
	public void colourPickerBarsSetReturnedColour() {
		// The start colour has zero alpha and green 0x20. Setting red to 200 (0xc8) and blue to 7
		// gives 0xc82007, and the result is expected with alpha forced to 0xff.
		ColorSelectDialog picker = picker(0x00102030, 0x00ffffff);
		((SeekBar) picker.findViewById(R.id.SeekBarRed)).setProgress(200);
		((SeekBar) picker.findViewById(R.id.SeekBarBlue)).setProgress(7);
		picker.findViewById(R.id.ButtonColorOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(0xffc82007, shadowOf(picker).getResultIntent().getIntExtra("color", 0));
	}

	@Test
	public void colourPickerDefaultAndCancel() {
		// This default also has zero alpha; after the default button and OK, it comes back as the
		// opaque 0xffd0d0d0.
		ColorSelectDialog picker = picker(0xff102030, 0x00d0d0d0);
		picker.findViewById(R.id.ButtonColorDefault).performClick();
		picker.findViewById(R.id.ButtonColorOk).performClick();
		assertEquals(0xffd0d0d0, shadowOf(picker).getResultIntent().getIntExtra("color", 0));
		picker = picker(0xff102030, 0xffd0d0d0);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.ButtonColorDefault).getVisibility());
		picker.findViewById(R.id.ButtonColorCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertNull(shadowOf(picker).getResultIntent());
	}

	@Test
	public void clearCountersKeepsBalance() {
		prefs.edit().putFloat("balance", 42f).putFloat("today_price", -3f).putFloat("total_plus", 100f).commit();
		ContentValues row = new ContentValues();
		row.put("time", 1000L);
		new BalanceDatabase(app).getWritableDatabase().insert("history", null, row);
		Preferences settings = open();
		click(settings, "clear_counters");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.clear_counters_sure), shadowOf(dialog).getMessage().toString());
		// The negative button must leave the counters as they were; idling lets any posted work
		// run before the check.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-3f, prefs.getFloat("today_price", 0), 0);
		click(settings, "clear_counters");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After confirming, the counter keys are gone, the balance remains and the history table
		// is empty.
		assertFalse(prefs.contains("today_price") || prefs.contains("total_plus"));
		assertEquals(42f, prefs.getFloat("balance", 0), 0);
		assertEquals(0, DatabaseUtils.queryNumEntries(new BalanceDatabase(app).getReadableDatabase(), "history"));
	}
}
