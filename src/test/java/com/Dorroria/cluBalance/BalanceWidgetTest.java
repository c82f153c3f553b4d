/*
 * Robolectric tests that fill the default SharedPreferences with a balance, price counters, text
 * colours and request settings, bind a widget of each size through the shadow AppWidgetManager,
 * broadcast ACTION_APPWIDGET_UPDATE and then inspect the views the provider drew. setUp writes the
 * shared values before every test. Each test adds its own style, transparency and operator keys
 * and calls draw. It then checks texts with their colours, the background and logo drawables, the
 * progress bar bitmap, and what a tap starts. draw must run first, because text, image, progress
 * and tap all read the view field that draw sets.
 */
package com.Dorroria.cluBalance;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BalanceWidgetTest {

	/**
	 * JUnit builds a new instance for each test, so the application and its preferences are looked
	 * up again for every test method.
	 */
	private Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private View view;
	/**
	 * tap returns OPEN when a tap starts the main screen and ASK when it shows the please-wait
	 * toast of a balance request instead.
	 */
	private final String OPEN = MainActivity.class.getName();
	private final String ASK = app.getString(R.string.please_wait);

	@Before
	public void setUp() {
		// commit writes synchronously, so the values are stored before the provider reads them.
		// Balance text uses widget_text_color and every counter text uses widget_text_color2,
		// which the text checks below rely on.
		prefs.edit().putFloat("balance", 12.5f).putFloat("last_price", -1.5f).putFloat("today_price", -3f)
			.putFloat("month_price", -20f).putString("currency", "RUB")
			.putInt("widget_text_color", 0xFF112233).putInt("widget_text_color2", 0xFF445566)
			.putBoolean("progressbar_enabled", true).putBoolean("operator_logo", true)
			.putString("send_number", "100").putString("send_text", "balance").commit();
	}

	/** Binds a widget of the provider and lets the provider draw it as the widget host asks. */
	private void draw(Class<? extends AppWidgetProvider> provider, int layout) {
		// createWidget only binds the id; the widget has content only after redraw makes the
		// provider handle the update, so getViewFor must come after it.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
		redraw();
		view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	private void redraw() {
		// The broadcast alone only queues the receiver; idling the main looper runs it before
		// anything reads the widget views.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void text(int id, String text, int color) {
		TextView t = (TextView) view.findViewById(id);
		// Both the shown string and the colour actually applied are compared, so a wrong colour
		// preference fails even when the number is right.
		assertEquals(text, t.getText().toString());
		assertEquals(color, t.getCurrentTextColor());
	}

	private int image(int id) {
		// getCreatedFromResId yields the resource id the drawable was loaded from, so tests
		// compare it directly with R.drawable constants.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** 12.5 of 0..100 fills the first 13 of the 100 pixels, opaque. */
	private void progress(int id) {
		Bitmap bar = ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
		// The unsigned shift keeps only the alpha byte: an opaque pixel gives 0xFF, and pixel 13
		// must be entirely 0, that is fully transparent.
		assertEquals(0xFF, bar.getPixel(12, 0) >>> 24);
		assertEquals(0, bar.getPixel(13, 0));
	}

	/** Taps view id: the activity it opened, else the text of the toast its request showed. */
	private String tap(int id) {
		// performClick fires the widget's pending intent; idling lets the started activity or the
		// request's toast happen before they are read.
		view.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes the intent, so a second tap in the same test only sees
		// what that tap started, and null means the toast path was taken.
		Intent started = shadowOf(app).getNextStartedActivity();
		return started != null ? started.getComponent().getClassName() : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void widget1x1() {
		// Across the tests, transparency "1", "2" and "4" pair with the t25, t50 and t100
		// backgrounds, and a style adds its own suffix, here _simple.
		prefs.edit().putString("widget_style", "simple").putString("transparency", "2")
			.putString("operator", "25002").commit();
		draw(BalanceWidget1x1.class, R.layout.widget1x1);
		// The 1x1 balance shows two decimals without currency, while the wider widgets append "
		// RUB".
		text(R.id.TextViewBalance1x1_Balance, "12.50", 0xFF112233);
		text(R.id.TextViewBalance1x1_LastPrice, "-1.50", 0xFF445566);
		text(R.id.TextViewBalance1x1_Today, "-3.00", 0xFF445566);
		assertEquals(R.drawable.widget_1x1_t50_simple, image(R.id.ImageViewWidget1x1));
		assertEquals(R.drawable.widget_1x1_logo_megafon, image(R.id.ImageViewWidget1x1_logo));
		progress(R.id.ProgressBar1);
		// check_on_click is unset here, so tapping the body opens the main screen.
		assertEquals(OPEN, tap(R.id.Widget1x1));
	}

	@Test
	public void widget2x1() {
		// check_on_click set to true makes a tap on the body send a request and show the
		// please-wait toast instead of opening the app.
		prefs.edit().putString("widget_style", "modern").putString("transparency", "4")
			.putString("operator", "25039").putBoolean("check_on_click", true).commit();
		draw(BalanceWidget2x1.class, R.layout.widget2x1);
		text(R.id.TextViewBalance2x1_Balance, "12.50 RUB", 0xFF112233);
		text(R.id.TextViewBalance2x1_LastPrice, "-1.50", 0xFF445566);
		text(R.id.TextViewBalance2x1_Today, "-3.00", 0xFF445566);
		// The "modern" style maps to the _alt background suffix.
		assertEquals(R.drawable.widget_2x1_t100_alt, image(R.id.ImageViewWidget2x1));
		assertEquals(R.drawable.widget_2x1_logo_utel, image(R.id.ImageViewWidget2x1_logo));
		progress(R.id.ProgressBar2);
		assertEquals(ASK, tap(R.id.Widget2x1));
	}

	@Test
	public void widget4x1() {
		prefs.edit().putString("widget_style", "sense-s").putString("transparency", "1")
			.putString("operator", "46000").commit();
		draw(BalanceWidget4x1.class, R.layout.widget4x1);
		text(R.id.TextViewBalance4x1_Balance, "12.50 RUB", 0xFF112233);
		text(R.id.TextViewBalance4x1_LastPrice, "-1.50", 0xFF445566);
		text(R.id.TextViewBalance4x1_Today, "-3.00", 0xFF445566);
		// Of the three sizes only the 4x1 widget has a month counter, showing -20 from setUp.
		text(R.id.TextViewBalance4x1_Month, "-20.00", 0xFF445566);
		assertEquals(R.drawable.widget_4x1_t25_sense_s, image(R.id.ImageViewWidget4x1));
		assertEquals(R.drawable.widget_4x1_logo_china_mobile, image(R.id.ImageViewWidget4x1_logo));
		progress(R.id.ProgressBar4);
		assertEquals(OPEN, tap(R.id.Widget4x1));
		// On the 4x1 widget the body and the icon act differently: the body opens the app and the
		// icon sends a request.
		assertEquals(ASK, tap(R.id.Widget4_Icon));
	}

	@Test
	public void styleTransparencyAndLogoRules() {
		// No transparency is set and style "plain" adds no suffix, so the bare background is
		// expected.
		prefs.edit().putString("widget_style", "plain").putString("operator", "25012").commit();
		draw(BalanceWidget1x1.class, R.layout.widget1x1);
		assertEquals(R.drawable.widget_1x1, image(R.id.ImageViewWidget1x1));
		// 25012 shows its logo only for BaykalWestCom
		assertEquals(R.drawable.widget_1x1_logo, image(R.id.ImageViewWidget1x1_logo));
		// transparency "4" gives t100, while "plain" still adds no style suffix.
		prefs.edit().putString("transparency", "4").putString("operator_name", "BAYKALWESTCOM").commit();
		redraw();
		assertEquals(R.drawable.widget_1x1_t100, image(R.id.ImageViewWidget1x1));
		assertEquals(R.drawable.widget_1x1_logo_baikal, image(R.id.ImageViewWidget1x1_logo));
		// Style "sense" keeps the plain t100 background, and turning operator_logo off falls back
		// to the generic logo even though the operator name matches.
		prefs.edit().putString("widget_style", "sense").putBoolean("operator_logo", false).commit();
		redraw();
		assertEquals(R.drawable.widget_1x1_t100, image(R.id.ImageViewWidget1x1));
		assertEquals(R.drawable.widget_1x1_logo, image(R.id.ImageViewWidget1x1_logo));
	}
}
