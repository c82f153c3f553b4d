/*
 * Handles three callbacks: a() clears the "problem" flag in the default preferences, while a(int)
 * and b(int) set it and ask the activity to show a dialog. Each callback ends by calling a() on
 * licenseChecker when it is not null. While activity is null no dialog is shown, but the flag is
 * still written.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public final class LicenseCallback implements com.a.a.a.a.m
{
    com.a.a.a.a.i licenseChecker = null;
    Activity activity = null;
    Context context;
    
    public LicenseCallback (Context context)
    {
        this.context = context;
    }
    
    public final void a()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is only removed when it is set, which avoids a needless preference write.
        if (prefs.getBoolean("problem", false))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("problem");
            // commit writes synchronously, so the flag change is stored before the checker call
            // below.
            editor.commit();
        }
        if (licenseChecker != null)
            licenseChecker.a();
    }

    public final void a(int reason)
    {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("problem", true);
        prefs.commit();
        // A reason of 291 picks dialog 13 and any other reason dialog 12; an exception from
        // showDialog is swallowed so the checker call still runs.
        if (reason == 291)
            try {if (activity != null)
                activity.showDialog(13);} catch (Exception e) {}
        else
            try {if (activity != null)
                activity.showDialog(12);} catch (Exception e) {}
        if (licenseChecker != null)
            licenseChecker.a();
    }

    public final void b(int errorCode)
    {
        // After logging, this follows a(int): the flag is set, dialog 14 is tried and the checker
        // is called.
        Log.w("cluBalance", "License error: " + errorCode);
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putBoolean("problem", true);
        prefs.commit();
        try {if (activity != null)
            activity.showDialog(14);} catch (Exception e) {}
        if (licenseChecker != null)
            licenseChecker.a();
    }
    
}
