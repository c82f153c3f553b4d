/*
 * Builds the 2x1 home-screen balance widget and pushes the same views to every placed instance.
 * updateWidget rereads stored amounts and preferences on each call and formats the balance and two
 * price values. It colours those values and the two titles, chooses a background by style and
 * transparency plus an optional operator logo, sets the click action and draws a progress bar.
 * onReceive redraws on the enable and update broadcasts, then starts the monitoring service if any
 * of its checks are enabled. With check_on_click set, a click sends a broadcast that AlarmReceiver
 * turns into a manual balance request.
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

/**
 * 2x1 home-screen widget; every placed instance gets the same views, because the update targets
 * every id of the provider.
 */
public class BalanceWidget2x1 extends AppWidgetProvider {

	public static void updateWidget(Context context) {
		
		// Unlike the 1x1 widget, the balance is formatted with the third argument true; the price
		// values use the same flags as there.
		String balance = MainActivity.formatStoredAmount(context,"balance",true,false);
		String lastPrice = MainActivity.formatStoredAmount(context,"last_price",false,true);
		String todayPrice = MainActivity.formatStoredAmount(context,"today_price",false,true);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// ARGB defaults: opaque white for the balance and opaque light grey for all secondary
		// text.
		int textColor = preferences.getInt("widget_text_color", 0xFFFFFFFF);
		int textColor2 = preferences.getInt("widget_text_color2", 0xFFD0D0D0);
		
		// Update widget for 2x1
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget2x1); 
		updateViews.setTextViewText(R.id.TextViewBalance2x1_Balance,balance);
		updateViews.setTextViewText(R.id.TextViewBalance2x1_LastPrice,lastPrice);
		updateViews.setTextViewText(R.id.TextViewBalance2x1_Today,todayPrice);
		updateViews.setTextColor(R.id.TextViewBalance2x1_Balance,textColor);
		updateViews.setTextColor(R.id.TextViewBalance2x1_LastPrice,textColor2);
		updateViews.setTextColor(R.id.TextViewBalance2x1_Today,textColor2);
		// The two title labels take the secondary colour, the same as the price lines.
		updateViews.setTextColor(R.id.TextViewBalance2x1_Title1,textColor2);
		updateViews.setTextColor(R.id.TextViewBalance2x1_Title2,textColor2);
		
    	Intent appIntent = new Intent(context, MainActivity.class);
    	// This activity PendingIntent uses request code 0 and no flags. It cannot collide with the
    	// broadcast below, which is a different kind.
    	PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, 0);
     	// Create an Intent to update
    	Intent checkNowIntent = new Intent("UPDATE_BALANCE_WIDGET_CLICK");
    	// AlarmReceiver handles this broadcast: it requests a "manual" balance and shows the
    	// please_wait toast.
    	PendingIntent checkNowPendingIntent = PendingIntent.getBroadcast(context, 0, checkNowIntent, 0);   
    	// Open the app by default, check the balance on click if enabled
    	updateViews.setOnClickPendingIntent(R.id.Widget2x1, !preferences.getBoolean("check_on_click", false) ? appPendingIntent : checkNowPendingIntent);
		
		// Load widget theme
		int widgetTheme = Integer.parseInt(preferences.getString("transparency", "0"));
		// Defaults to "sense"; any value outside the four named styles uses the plain drawables in
		// the last else.
		String widgetStyle = preferences.getString("widget_style","sense");
		
		// Every branch assigns this through its switch default, so no path leaves it unset.
		int widgetBackground;
		boolean operatorLogo = preferences.getBoolean("operator_logo", false);
		String operator = preferences.getString("operator", "");
		String operatorName = preferences.getString("operator_name", "");
		int operatorLogoId = R.drawable.widget_2x1_logo; 
				
		// Transparency 1, 2, 3 or 4 picks the t25, t50, t75 or t100 variant; 0 or any other number
		// picks the style's base drawable. For example, "modern" with 3 gives widget_2x1_t75_alt.
		if ( widgetStyle.equals("modern") ) {
			switch ( widgetTheme ) {
			case 1: widgetBackground = R.drawable.widget_2x1_t25_alt; break;
			case 2: widgetBackground = R.drawable.widget_2x1_t50_alt; break;
			case 3: widgetBackground = R.drawable.widget_2x1_t75_alt; break;
			case 4: widgetBackground = R.drawable.widget_2x1_t100_alt; break;
			default: widgetBackground =R.drawable.widget_2x1_alt; break;
			}
		} else if ( widgetStyle.equals("sense") ) {
			switch ( widgetTheme ) {
			case 1: widgetBackground = R.drawable.widget_2x1_t25_sense; break;
			case 2: widgetBackground = R.drawable.widget_2x1_t50_sense; break;
			case 3: widgetBackground = R.drawable.widget_2x1_t75_sense; break;
			// Only modern has its own t100; sense, sense-s, simple and the fallback all share
			// widget_2x1_t100.
			case 4: widgetBackground = R.drawable.widget_2x1_t100; break;
			default: widgetBackground =R.drawable.widget_2x1_sense; break;
			}
		} else if ( widgetStyle.equals("sense-s") ) {
			switch ( widgetTheme ) {
			case 1: widgetBackground = R.drawable.widget_2x1_t25_sense_s; break;
			case 2: widgetBackground = R.drawable.widget_2x1_t50_sense_s; break;
			case 3: widgetBackground = R.drawable.widget_2x1_t75_sense_s; break;
			case 4: widgetBackground = R.drawable.widget_2x1_t100; break;
			default: widgetBackground =R.drawable.widget_2x1_sense_s; break;
			}
		} else if ( widgetStyle.equals("simple") ) {
			switch ( widgetTheme ) {
			case 1: widgetBackground = R.drawable.widget_2x1_t25_simple; break;
			case 2: widgetBackground = R.drawable.widget_2x1_t50_simple; break;
			case 3: widgetBackground = R.drawable.widget_2x1_t75_simple; break;
			case 4: widgetBackground = R.drawable.widget_2x1_t100; break;
			default: widgetBackground =R.drawable.widget_2x1_simple; break;
			}
		} else {
			switch ( widgetTheme ) {
			case 1: widgetBackground = R.drawable.widget_2x1_t25; break;
			case 2: widgetBackground = R.drawable.widget_2x1_t50; break;
			case 3: widgetBackground = R.drawable.widget_2x1_t75; break;
			case 4: widgetBackground = R.drawable.widget_2x1_t100; break;
			default: widgetBackground =R.drawable.widget_2x1; break;
			}
		}
		
		// Update operator logo
		if ( operatorLogo ) {
			// When operator_logo is on, the stored operator code is matched against fixed values.
			// With no match, or with the option off, the generic widget_2x1_logo is shown.
			if (operator.equals("23430")) {
				operatorLogoId = R.drawable.widget_2x1_logo_tmobile;
		    } else if (operator.equals("25001")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_mts;
		    } else if (operator.equals("25002")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_megafon;
		    } else if (operator.equals("25003")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_ncc;
		    } else if (operator.equals("25005")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_scs;
		    } else if (operator.equals("25007")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_smarts;
		    } else if (operator.equals("25012") && operatorName.equalsIgnoreCase("BaykalWestCom")) {
		    	// This code matches only together with a case-insensitive operator-name check; a
		    	// different name keeps the generic logo.
		    	operatorLogoId = R.drawable.widget_2x1_logo_baikal;
		    } else if (operator.equals("25017") || operator.equals("25039")) {
		    	// Two codes map to one drawable.
		    	operatorLogoId = R.drawable.widget_2x1_logo_utel;
		    } else if (operator.equals("25035")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_motiv;
		    } else if (operator.equals("25506")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_life;
		    } else if (operator.equals("25702")) {
		    	// Same drawable as the 25001 branch.
		    	operatorLogoId = R.drawable.widget_2x1_logo_mts;
		    } else if (operator.equals("42102")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_kcell;
		    } else if (operator.equals("24705")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_bite;
		    } else if (operator.equals("25503")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_kievstar;
		    } else if (operator.equals("43705")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_megacom;
		    } else if (operator.equals("43802")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_tmcell;
		    } else if (operator.equals("46000")) {
		    	operatorLogoId = R.drawable.widget_2x1_logo_china_mobile;
		    } 		
		}
		
		updateViews.setImageViewResource(R.id.ImageViewWidget2x1, widgetBackground);
		updateViews.setImageViewResource(R.id.ImageViewWidget2x1_logo, operatorLogoId); 
    	// createBitmap builds a 100 by 1 ARGB image from the pixel array, so buildProgressBar must
    	// supply at least 100 values.
    	updateViews.setImageViewBitmap(R.id.ProgressBar2, Bitmap.createBitmap(MainActivity.buildProgressBar(context), 100, 1, Bitmap.Config.ARGB_8888));	
		
		// Push update for this widget to the home screen
		ComponentName thisWidget = new ComponentName(context, BalanceWidget2x1.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// All instances receive the same RemoteViews; if none is placed, getAppWidgetIds returns
		// an empty array.
		manager.updateAppWidget(manager.getAppWidgetIds(thisWidget), updateViews); 
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Standard widget actions go to the base callbacks, which are not overridden here; redraws
		// happen through updateWidget below.
		super.onReceive(context, intent);
		// Check action
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			// Do first update
			updateWidget(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			// Update
			updateWidget(context);
		} else {
			super.onReceive(context, intent);
		}
		// This is reached for every broadcast, so placing or refreshing a widget may also start
		// the monitoring service.
		BalanceRequestService.startServiceIfEnabled(context);
	}
	
}
