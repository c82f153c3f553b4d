/*
 * Records the outcome of a sent SMS, reported through the "SMS_SENT" broadcast, in default
 * SharedPreferences. Any failure clears the pending "action"; four known failure codes store a
 * localized "send_error_text", and success removes it.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

public class SmsSenderStat extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("SMS_SENT")) {
            Resources res = context.getResources();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            int resultCode = getResultCode();
            // Failure codes not listed below still clear "action" but leave any earlier
            // send_error_text in place.
            if (resultCode != Activity.RESULT_OK)
                prefsEditor.remove("action");

            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Success leaves "action" for SmsReceiver to record with the balance reply.
                    prefsEditor.remove("send_error_text");
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    prefsEditor.putString("send_error_text", res.getString(R.string.error_generic_failure));
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    prefsEditor.putString("send_error_text", res.getString(R.string.error_no_service));
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    prefsEditor.putString("send_error_text", res.getString(R.string.error_null_pdu));
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    prefsEditor.putString("send_error_text", res.getString(R.string.error_radio_off));
                    break;
            }
            // commit writes the changes before onReceive returns.
            prefsEditor.commit();
        }
    }
}
