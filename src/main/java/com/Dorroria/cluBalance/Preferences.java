/*
 * Settings screen that stores the app's options in the default shared preferences and refreshes
 * the widgets, alarms, service or notification that depend on each one. onCreate registers this
 * activity as the change or click listener for each key it handles. Colour options go through a
 * ColorSelectDialog launched for result, and onActivityResult writes the chosen colour back.
 * Clearing counters, backup export and backup import first ask for confirmation through
 * onCreateDialog. Export and import then run on a background thread behind a spinner.
 */
package com.Dorroria.cluBalance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity implements
	Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Request codes for the colour picker, matched in onActivityResult. They share no namespace
	 * with the dialog ids below, so the overlapping values 1 to 3 do not clash.
	 */
	final int requestWidgetTextColor=1;
	final int requestWidgetTextColor2=2;
	final int requestProgressMaxColor=3;
	/**
	 * Ids of the confirmation dialogs passed to showDialog. Result messages use ids from 128
	 * upward instead.
	 */
	final int dialogClearCounters=1;
	final int dialogBackupExport=2;
	final int dialogBackupImport=3;
	final int requestProgressMinColor=4;
	final int requestProgressYellowColor=5;
	final int requestProgressRedColor=6;
	/**
	 * Created once per activity instance and given a reference to it.
	 */
	Handler uiHandler=new PreferencesHandler(this);
	
	/**
	 * The spinner is shown and made non-cancellable before the thread starts, so the user cannot
	 * leave the screen while the export runs. The task receives this activity twice and the dialog
	 * it was given.
	 */
	void exportBackup()
	{
		Resources res=getResources();
		ProgressDialog progress=new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(res.getString(R.string.please_wait2));
		progress.setCancelable(false);
		progress.show();
		new Thread(new BalanceExportTask(this,this,progress)).start();
	}
	/**
	 * Same sequence as exportBackup, but starts the import task.
	 */
	void importBackup()
	{
		Resources res=getResources();
		ProgressDialog progress=new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(res.getString(R.string.please_wait2));
		progress.setCancelable(false);
		progress.show();
		new Thread(new BalanceImportTask(this,this,progress)).start();
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// A cancelled picker returns here with nothing saved, so the stored colour stays as it
		// was.
		if (resultCode!=RESULT_OK)
			return;
		// Each branch commits the colour before refreshing the widgets, so the refresh reads the
		// new value. A result without a "color" extra is stored as 0.
		SharedPreferences.Editor settings=PreferenceManager.getDefaultSharedPreferences(this).edit();
		switch (requestCode) {
			case (requestWidgetTextColor):
				settings.putInt("widget_text_color",data.getIntExtra("color",0));
				settings.commit();
				MainActivity.refreshWidgets(this);
			break;
			case (requestWidgetTextColor2):
				settings.putInt("widget_text_color2",data.getIntExtra("color",0));
				settings.commit();
				MainActivity.refreshWidgets(this);
			break;
			case (requestProgressMaxColor):
				settings.putInt("progressbar_color_max",data.getIntExtra("color",0));
				settings.commit();
				MainActivity.refreshWidgets(this);
			break;
			case (requestProgressMinColor):
				settings.putInt("progressbar_color_min",data.getIntExtra("color",0));
				settings.commit();
				MainActivity.refreshWidgets(this);
			break;
			case (requestProgressYellowColor):
				settings.putInt("progressbar_color_yellow",data.getIntExtra("color",0));
				settings.commit();
				MainActivity.refreshWidgets(this);
			break;
			case (requestProgressRedColor):
				settings.putInt("progressbar_color_red",data.getIntExtra("color",0));
				settings.commit();
				MainActivity.refreshWidgets(this);
			break;
		    // Request codes not owned by this screen go to the superclass untouched.
		    default:
		    	super.onActivityResult(requestCode, resultCode, data);
		    break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// Each key must exist in R.xml.settings, because findPreference returns null for an
		// unknown key and the call chained on it would throw. Keys whose values are picked from a
		// list or typed in get change listeners. Toggles and buttons get click listeners.
		findPreference("schedule_enabled").setOnPreferenceClickListener(this);
		findPreference("timer_enabled").setOnPreferenceClickListener(this);
		findPreference("timer_interval").setOnPreferenceChangeListener(this);
		findPreference("timer_wakeup").setOnPreferenceClickListener(this);
		findPreference("midnight_check").setOnPreferenceClickListener(this);
		findPreference("after_call").setOnPreferenceClickListener(this);
		findPreference("after_data").setOnPreferenceClickListener(this);
		findPreference("after_smssent").setOnPreferenceClickListener(this);
		findPreference("currency").setOnPreferenceChangeListener(this);
		findPreference("schedule_settings").setOnPreferenceClickListener(this);
		findPreference("clear_counters").setOnPreferenceClickListener(this);
		findPreference("widget_style").setOnPreferenceChangeListener(this);
		findPreference("transparency").setOnPreferenceChangeListener(this);
		findPreference("operator_logo").setOnPreferenceClickListener(this);
		findPreference("widget_text_color").setOnPreferenceClickListener(this);
		findPreference("widget_text_color2").setOnPreferenceClickListener(this);
		findPreference("progressbar_enabled").setOnPreferenceClickListener(this);
		findPreference("progressbar_add").setOnPreferenceChangeListener(this);
		findPreference("progressbar_max").setOnPreferenceChangeListener(this);
		findPreference("progressbar_min").setOnPreferenceChangeListener(this);
		findPreference("progressbar_inverted").setOnPreferenceClickListener(this);
		findPreference("progressbar_color_max").setOnPreferenceClickListener(this);
		findPreference("progressbar_color_min").setOnPreferenceClickListener(this);
		findPreference("progressbar_color_yellow").setOnPreferenceClickListener(this);
		findPreference("progressbar_color_red").setOnPreferenceClickListener(this);
		findPreference("backup_export").setOnPreferenceClickListener(this);
		findPreference("backup_import").setOnPreferenceClickListener(this);
		findPreference("show_tray_icon").setOnPreferenceClickListener(this);
		findPreference("check_on_click").setOnPreferenceClickListener(this);
	}
	@Override
	protected Dialog onCreateDialog(int dialog)
	{
		Dialog builtDialog=null;
		// Ids of 128 and above show a plain message with an OK button
		if (dialog>=128)
		{
			AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this);
			switch (dialog-128)
			{
				case (0):
					dialogBuilder.setMessage(R.string.settings_backup_export_ok);
				break;
				case (1):
					dialogBuilder.setMessage(R.string.settings_backup_import_ok);
				break;
				case (2):
					dialogBuilder.setMessage(R.string.sd_card_error);
				break;
				case (3):
					dialogBuilder.setMessage(R.string.sd_card_error_write);
				break;
				case (4):
					dialogBuilder.setMessage(R.string.sd_card_error_read);
				break;
				case (5):
					dialogBuilder.setMessage(R.string.sd_card_backup_file_not_found);
				break;
			}
			dialogBuilder.setPositiveButton(R.string.ok,new PreferencesResultOkListener(this));
			builtDialog=dialogBuilder.create();
		} else
		{
			// Ids below 128 other than the three confirmation ids leave builtDialog null. The
			// framework builds each id once and reuses the dialog on later showDialog calls.
			AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this);
			switch (dialog)
			{
				case (dialogClearCounters):
					dialogBuilder.setMessage(R.string.clear_counters_sure);
					dialogBuilder.setPositiveButton(R.string.yes,new PreferencesClearListener(this));
					dialogBuilder.setNegativeButton(R.string.no,new PreferencesClearCancelListener(this));
					builtDialog=dialogBuilder.create();
				break;
				case (dialogBackupExport):
					dialogBuilder.setMessage(R.string.settings_backup_export_sure);
					dialogBuilder.setPositiveButton(R.string.yes,new PreferencesExportListener(this));
					dialogBuilder.setNegativeButton(R.string.no,new PreferencesExportCancelListener(this));
					builtDialog=dialogBuilder.create();
				break;
				case (dialogBackupImport):
					dialogBuilder.setMessage(R.string.settings_backup_import_sure);
					dialogBuilder.setPositiveButton(R.string.yes,new PreferencesImportListener(this));
					dialogBuilder.setNegativeButton(R.string.no,new PreferencesImportCancelListener(this));
					builtDialog=dialogBuilder.create();
				break;
			}
		}
		return builtDialog;
	}
	@Override
	public boolean onPreferenceChange(Preference preference,Object newValue)
	{
		// The framework stores the new value only after this listener returns. Each branch
		// therefore writes and commits it first, so the alarms and widgets refreshed next read the
		// new value rather than the old one.
		SharedPreferences.Editor settings=PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (preference.getKey().equals("timer_interval"))
		{
			// The casts assume these preferences supply their values as strings.
			settings.putString("timer_interval",(String)newValue);
			settings.commit();
			// Reschedules the alarms so the new interval takes effect at once.
			AlarmReceiver.scheduleAlarms(this,true);
		} else
		if (preference.getKey().equals("currency"))
		{
			settings.putString("currency",(String)newValue);
			settings.commit();
			// Both widget sizes are redrawn so they show the new currency.
			BalanceWidget2x1.updateWidget(this);
			BalanceWidget4x1.updateWidgets(this);
		} else
		if (preference.getKey().equals("transparency")||
		    preference.getKey().equals("progressbar_add")||
		    preference.getKey().equals("progressbar_max")||
		    preference.getKey().equals("progressbar_min")||
		    preference.getKey().equals("widget_style"))
		{
			settings.putString(preference.getKey(),(String)newValue);
			settings.commit();
			MainActivity.refreshWidgets(this);
		}
		// Returning true lets the framework store the value as well. Keys not listed above are
		// stored with no side effect.
		return true;
	}
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// For toggles, the click listener runs after the new checked state has been saved, so
		// these reads already see the value the user just chose.
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(this);
		String prefKey=preference.getKey();
		// A request after an event is active only when scheduling is on and at least one trigger
		// is set. For example, with schedule_enabled on and only after_data on, the result is
		// true. With schedule_enabled off it is false whatever the triggers are. An unset
		// schedule_enabled counts as on.
		boolean afterAny=settings.getBoolean("schedule_enabled",true)&&(settings.getBoolean("after_call",false)||settings.getBoolean("after_data",false)||settings.getBoolean("after_smssent",false));
		if (prefKey.equals("schedule_enabled")||
		    prefKey.equals("timer_enabled")||
		    prefKey.equals("timer_wakeup")||
		    prefKey.equals("midnight_check"))
			AlarmReceiver.scheduleAlarms(this,true);
		if (prefKey.equals("schedule_enabled")||
		    prefKey.equals("after_call")||
		    prefKey.equals("after_data")||
			prefKey.equals("after_smssent"))
		{
			// The request service runs only while some trigger is active, and after_delay is
			// editable only in that case.
			if (afterAny)
				startService(new Intent(this,BalanceRequestService.class)); else
				stopService(new Intent(this,BalanceRequestService.class));
			findPreference("after_delay").setEnabled(afterAny);
		} else
		if (prefKey.equals("schedule_settings")) 
			findPreference("after_delay").setEnabled(afterAny); else
		if (prefKey.equals("clear_counters"))
		    showDialog(dialogClearCounters); else
		if (prefKey.equals("operator_logo"))
			MainActivity.refreshWidgets(this); else
		if (prefKey.equals("widget_text_color"))
		{
			// The picker gets the stored colour, falling back to opaque white. Its default_color
			// extra has the same RGB with a zero alpha byte. The chosen colour is saved in
			// onActivityResult under request code 1.
			int color=settings.getInt("widget_text_color",0xffffffff);
			Intent launchColorSelect=new Intent(this,ColorSelectDialog.class);
			launchColorSelect.putExtra("start_color",color);
			launchColorSelect.putExtra("default_color",0x00ffffff);
			startActivityForResult(launchColorSelect,requestWidgetTextColor);
		} else
		if (prefKey.equals("widget_text_color2"))
		{
			// Same flow as the first text colour, with light grey and request code 2.
			int color=settings.getInt("widget_text_color2",0xffd0d0d0);
			Intent launchColorSelect=new Intent(this,ColorSelectDialog.class);
			launchColorSelect.putExtra("start_color",color);
			launchColorSelect.putExtra("default_color",0x00d0d0d0);
			startActivityForResult(launchColorSelect,requestWidgetTextColor2);
		} else
		if (prefKey.equals("progressbar_enabled")||
		    prefKey.equals("progressbar_inverted"))
		{
			MainActivity.refreshWidgets(this);
		} else
		if (prefKey.equals("progressbar_color_max"))
		{
			// The progress-bar colours repeat the picker flow. Here the fallback start colour
			// equals the default_color extra, each with a zero alpha byte.
			int color=settings.getInt("progressbar_color_max",0x0000ff00);
			Intent launchColorSelect=new Intent(this,ColorSelectDialog.class);
			launchColorSelect.putExtra("start_color",color);
			launchColorSelect.putExtra("default_color",0x0000ff00);
			startActivityForResult(launchColorSelect,requestProgressMaxColor);
		} else
		if (prefKey.equals("progressbar_color_min"))
		{
			int color=settings.getInt("progressbar_color_min",0x00008000);
			Intent launchColorSelect=new Intent(this,ColorSelectDialog.class);
			launchColorSelect.putExtra("start_color",color);
			launchColorSelect.putExtra("default_color",0x00008000);
			startActivityForResult(launchColorSelect,requestProgressMinColor);
		} else
		if (prefKey.equals("progressbar_color_yellow"))
		{
			int color=settings.getInt("progressbar_color_yellow",0x00ffff00);
			Intent launchColorSelect=new Intent(this,ColorSelectDialog.class);
			launchColorSelect.putExtra("start_color",color);
			launchColorSelect.putExtra("default_color",0x00ffff00);
			startActivityForResult(launchColorSelect,requestProgressYellowColor);
		} else
		if (prefKey.equals("progressbar_color_red"))
		{
			int color=settings.getInt("progressbar_color_red",0x00ff0000);
			Intent launchColorSelect=new Intent(this,ColorSelectDialog.class);
			launchColorSelect.putExtra("start_color",color);
			launchColorSelect.putExtra("default_color",0x00ff0000);
			startActivityForResult(launchColorSelect,requestProgressRedColor);
		} else
		if (prefKey.equals("backup_export"))
			showDialog(dialogBackupExport); else
		if (prefKey.equals("backup_import"))
			showDialog(dialogBackupImport); else
		if (prefKey.equals("show_tray_icon"))
			MainActivity.updateNotification(this); else
		if (prefKey.equals("check_on_click"))
			MainActivity.refreshWidgets(this);
		// Every click is reported as handled, including keys matched by no branch.
		return true;
	}
}
