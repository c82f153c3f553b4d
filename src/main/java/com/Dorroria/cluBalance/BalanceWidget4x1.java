/*
 * Builds the one layout shown by every 4x1 balance widget and pushes it to all placed instances.
 * updateWidgets reads amounts through MainActivity.formatStoredAmount and display settings from
 * the default SharedPreferences. It sets texts, colours and click actions, a background picked by
 * style and transparency, an optional operator logo and a progress strip, then hands the
 * RemoteViews to AppWidgetManager. onReceive rebuilds on enable and update broadcasts, and after
 * every broadcast it calls BalanceRequestService.startServiceIfEnabled.
 */
package com.Dorroria.cluBalance;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class BalanceWidget4x1 extends AppWidgetProvider {

	/**
	 * Static and needing only a Context, so it can be called from outside the provider; it builds
	 * the whole view each time, because the RemoteViews sent replaces what the widgets showed.
	 */
	public static void updateWidgets(Context context)
	{
		// The balance is formatted with flags (true, false), while the last, today and month
		// prices all use (false, true).
		String balance = MainActivity.formatStoredAmount(context, "balance", true, false);
		String last_price = MainActivity.formatStoredAmount(context, "last_price", false, true);
		String today = MainActivity.formatStoredAmount(context, "today_price", false, true);
		String month = MainActivity.formatStoredAmount(context, "month_price", false, true);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Colours are ARGB ints; unless set, the balance is opaque white and every other text, the
		// three titles included, is opaque light grey.
		int main_color = sp.getInt("widget_text_color", 0xffffffff);
		int second_color = sp.getInt("widget_text_color2", 0xffd0d0d0);
		
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget4x1);
		view.setTextViewText(R.id.TextViewBalance4x1_Balance, balance);
		view.setTextViewText(R.id.TextViewBalance4x1_LastPrice, last_price);
		view.setTextViewText(R.id.TextViewBalance4x1_Today, today);
		view.setTextViewText(R.id.TextViewBalance4x1_Month, month);
		view.setTextColor(R.id.TextViewBalance4x1_Balance, main_color);
		view.setTextColor(R.id.TextViewBalance4x1_LastPrice, second_color);
		view.setTextColor(R.id.TextViewBalance4x1_Today, second_color);
		view.setTextColor(R.id.TextViewBalance4x1_Month, second_color);
		view.setTextColor(R.id.TextViewBalance4x1_Title1, second_color);
		view.setTextColor(R.id.TextViewBalance4x1_Title2, second_color);
		view.setTextColor(R.id.TextViewBalance4x1_Title3, second_color);
		
		Intent launch = new Intent(context, MainActivity.class);
		PendingIntent launch_pending = PendingIntent.getActivity(context, 0, launch, 0);
		// The broadcast carries only its action string, so the receiver registered for
		// UPDATE_BALANCE_WIDGET_CLICK decides what the click does.
		Intent update = new Intent("UPDATE_BALANCE_WIDGET_CLICK");
		PendingIntent update_pending = PendingIntent.getBroadcast(context, 0, update, 0);
		
		// With check_on_click set, tapping the widget body sends the update broadcast instead of
		// opening MainActivity; the icon below sends it in both cases.
		if (sp.getBoolean("check_on_click", false))
		{
			view.setOnClickPendingIntent(R.id.Widget4x1, update_pending);
		} else 
		{
			view.setOnClickPendingIntent(R.id.Widget4x1, launch_pending);
		}
		view.setOnClickPendingIntent(R.id.Widget4_Icon, update_pending);
		
		int res = R.drawable.widget_4x1;
		// transparency is stored as a numeric string: 1 to 4 pick the t25, t50, t75 and t100
		// drawables, any other number, including the default 0, picks the base one, and a
		// non-numeric value makes parseInt throw NumberFormatException.
		int transparency = Integer.parseInt(sp.getString("transparency", "0"));
		String style = sp.getString("widget_style", "sense");
		
		boolean logo = sp.getBoolean("operator_logo", false);
		String operator = sp.getString("operator", "");
		String operator_name = sp.getString("operator_name", "");
		int logo_res = R.drawable.widget_4x1_logo;
	
		// At level 4 the sense, sense-s and simple styles all use the fallback style's
		// widget_4x1_t100; only modern has its own level-4 drawable.
		if (style.equals("modern"))
		{
			switch (transparency) {
			case 1:
				res = R.drawable.widget_4x1_t25_alt;
				break;
			case 2:
				res = R.drawable.widget_4x1_t50_alt;
				break;
			case 3:
				res = R.drawable.widget_4x1_t75_alt;
				break;
			case 4:
				res = R.drawable.widget_4x1_t100_alt;
				break;
			default:
				res = R.drawable.widget_4x1_alt;
				break;
			}
		} else if (style.equals("sense")) {
			switch (transparency) {
			case 1:
				res = R.drawable.widget_4x1_t25_sense;
				break;
			case 2:
				res = R.drawable.widget_4x1_t50_sense;
				break;
			case 3:
				res = R.drawable.widget_4x1_t75_sense;
				break;
			case 4:
				res = R.drawable.widget_4x1_t100;
				break;
			default:
				res = R.drawable.widget_4x1_sense;
				break;
			}
		} else if (style.equals("sense-s")) {
			switch (transparency) {
			case 1:
				res = R.drawable.widget_4x1_t25_sense_s;
				break;
			case 2:
				res = R.drawable.widget_4x1_t50_sense_s;
				break;
			case 3:
				res = R.drawable.widget_4x1_t75_sense_s;
				break;
			case 4:
				res = R.drawable.widget_4x1_t100;
				break;
			default:
				res = R.drawable.widget_4x1_sense_s;
				break;
			}
		} else if (style.equals("simple"))
		{
			switch (transparency) {
			case 1:
				res = R.drawable.widget_4x1_t25_simple;
				break;
			case 2:
				res = R.drawable.widget_4x1_t50_simple;
				break;
			case 3:
				res = R.drawable.widget_4x1_t75_simple;
				break;
			case 4:
				res = R.drawable.widget_4x1_t100;
				break;
			default:
				res = R.drawable.widget_4x1_simple;
				break;
			}
		}
		else {
			// Any style not matched above, an empty string included, uses the plain widget_4x1
			// drawables.
			switch (transparency) {
			case 1:
				res = R.drawable.widget_4x1_t25;
				break;
			case 2:
				res = R.drawable.widget_4x1_t50;
				break;
			case 3:
				res = R.drawable.widget_4x1_t75;
				break;
			case 4:
				res = R.drawable.widget_4x1_t100;
				break;
			default:
				res = R.drawable.widget_4x1;
				break;
			}
		}
		
		// operator is the network code (MCC + MNC)
		if (logo)
		{
			// Checked only when operator_logo is on. The first matching code wins, and some
			// drawables serve more than one code. One code also needs operator_name to equal a
			// fixed name, ignoring case. An unmatched code keeps widget_4x1_logo.
			if (operator.equals("23430"))
				logo_res = R.drawable.widget_4x1_logo_tmobile;
			else if (operator.equals("25001"))
				logo_res = R.drawable.widget_4x1_logo_mts;
			else if (operator.equals("25002"))
				logo_res = R.drawable.widget_4x1_logo_megafon;
			else if (operator.equals("25003"))
				logo_res = R.drawable.widget_4x1_logo_ncc;
			else if (operator.equals("25005"))
				logo_res = R.drawable.widget_4x1_logo_scs;
			else if (operator.equals("25007"))
				logo_res = R.drawable.widget_4x1_logo_smarts;
			else if (operator.equals("25012") && operator_name.equalsIgnoreCase("BaykalWestCom"))
				logo_res = R.drawable.widget_4x1_logo_baikal;
			else if (operator.equals("25017") || operator.equals("25039"))
				logo_res = R.drawable.widget_4x1_logo_utel;
			else if (operator.equals("25035"))
				logo_res = R.drawable.widget_4x1_logo_motiv;
			else if (operator.equals("25506"))
				logo_res = R.drawable.widget_4x1_logo_life;
			else if (operator.equals("25702"))
				logo_res = R.drawable.widget_4x1_logo_mts;
			
			else if (operator.equals("42102"))
				logo_res = R.drawable.widget_4x1_logo_kcell;  
			else if (operator.equals("24705"))
				logo_res = R.drawable.widget_4x1_logo_bite;
			else if (operator.equals("25503"))
				logo_res = R.drawable.widget_4x1_logo_kievstar;
			else if (operator.equals("43705"))
				logo_res = R.drawable.widget_4x1_logo_megacom;
			else if (operator.equals("43802"))
				logo_res = R.drawable.widget_4x1_logo_tmcell;
			else if (operator.equals("46000"))
				logo_res = R.drawable.widget_4x1_logo_china_mobile;
		}
		// Both images are set even with the logo off, so a widget that showed a logo goes back to
		// the default logo drawable.
		view.setImageViewResource(R.id.ImageViewWidget4x1, res);
		view.setImageViewResource(R.id.ImageViewWidget4x1_logo, logo_res);
		// buildProgressBar must return at least 100 colour ints, because the bitmap is built 100
		// pixels wide and 1 pixel high from that array.
		Bitmap bitmap = Bitmap.createBitmap(MainActivity.buildProgressBar(context), 100, 1,
				Bitmap.Config.ARGB_8888);
		view.setImageViewBitmap(R.id.ProgressBar4, bitmap);
		
		// Updating every id of the provider sends this one RemoteViews to all its instances.
		ComponentName component = new ComponentName(context, BalanceWidget4x1.class);
		AppWidgetManager widget = AppWidgetManager.getInstance(context);
		// With no widgets placed, getAppWidgetIds returns an empty array and nothing is updated.
		widget.updateAppWidget(widget.getAppWidgetIds(component), view);
	}


	/**
	 * Only enable and update broadcasts rebuild the views; any other action goes on to the
	 * superclass without a rebuild.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action))
		{
			updateWidgets(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action))
		{
			updateWidgets(context);
		} else {
			super.onReceive(context, intent);
		}
		// Runs for every broadcast this provider receives, whatever its action, not only after the
		// rebuilds above.
		BalanceRequestService.startServiceIfEnabled(context);
	}
	
	
}
