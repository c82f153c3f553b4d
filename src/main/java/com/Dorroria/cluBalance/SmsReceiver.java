/*
 * Turns incoming SMS from configured sender numbers into a stored balance and running spending and
 * top-up totals. onReceive joins the message parts, checks the sender with isNumberInList, applies
 * the ignore and filter keyword lists with containsAnyKeyword, extracts a number with
 * parseBalance, then adjusts it by the sign, inverse and offset preferences. It compares the
 * result with the previous balance kept in default SharedPreferences to get the change, rolls the
 * day, month, year and total counters, and calls saveHistoryRecord. The preferences are updated
 * only when that insert succeeds, and history rows are tagged with the "sim_current" preference.
 */
package com.Dorroria.cluBalance;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Calendar;

import org.apache.http.ParseException;

public class SmsReceiver extends BroadcastReceiver {
    final int retryLimit = 15;

    /**
     * Reads the first number in the text. When razr is one character, every occurrence of it is
     * removed first, and commas become dots. Without kopeyki, the longest run of digits with at
     * most one dot is taken, negated when a '-' sits right before it, and rounded to two decimals:
     * with razr " ", "balans: -1 234,56 r." becomes "balans:-1234.56r." and yields -1234.56. With
     * kopeyki, the first two digit runs are whole units and hundredths: "12 rub 34" gives 12.34.
     * Throws ParseException when the text has no digit.
     */
    private static float parseBalance(String balance, boolean kopeyki, String razr) throws ParseException {
        float result;

        if (razr.length() == 1)
            balance = balance.replace(razr.substring(0, 1), "");
        balance = balance.replace(',', '.');
        int beginIndex = -1;
        int endIndex = -1;
        int blen = balance.length();
        char[] bal = new char[blen];
        balance.getChars(0, blen, bal, 0);
        // Читаем первую цифру
        for (int i = 0; i < blen; i++) {
            if (bal[i] >= '0' && bal[i] <= '9') {
                beginIndex = i;
                // Читаем до последней цифры
                if (!kopeyki) {
                    int dotCount = 0;
                    for (int j = i; j < blen; j++) {
                        if (bal[j] == '.')
                            dotCount++;

                        // A second dot raises dotCount to 2 and ends the run, so "12.5.3" yields
                        // "12.5".
                        if ((bal[j] >= '0' && bal[j] <= '9') || (bal[j] == '.' && dotCount <= 1)) {
                            endIndex = j + 1;
                        } else {
                            break;
                        }
                    }

                    result = Float.parseFloat(balance.substring(beginIndex, endIndex < 0 ? blen : endIndex));
                    if (beginIndex > 0 && bal[beginIndex - 1] == '-')
                        result *= -1;
                    // Multiplying by 100 and rounding keeps two decimals: 12.3456 gives 1234.56,
                    // rounded to 1235, then 12.35.
                    result = Math.round(result * 100);
                    result = result / 100;
                    return result;
                } else {
                    int endIndex1 = -1;
                    int beginIndex2 = -1;
                    int endIndex2 = -1;
                    for (int j = i; j < blen; j++) {
                        if (bal[j] >= '0' && bal[j] <= '9') {
                            endIndex1 = j + 1;
                        } else {
                            break;
                        }
                    }
                    if (endIndex1 < 0)
                        endIndex1 = blen;
                    String sValue = balance.substring(beginIndex, endIndex1);

                    for (int j = endIndex1; j < blen; j++) {
                        if (bal[j] >= '0' && bal[j] <= '9') {
                            beginIndex2 = j;
                            break;
                        }
                    }
                    String sKopeyki = "";
                    if (beginIndex2 >= 0) {
                        for (int j = beginIndex2; j < blen; j++) {
                            if (bal[j] >= '0' && bal[j] <= '9') {
                                endIndex2 = j + 1;
                            } else {
                                break;
                            }
                        }
                        if (endIndex2 < 0)
                            endIndex2 = blen;
                        sKopeyki = balance.substring(beginIndex2, endIndex2);
                    } else {
                        // Single number given in kopecks only
                        if (balance.toLowerCase().contains("коп.") || balance.toLowerCase().contains("копеек")) {
                            // A lone number next to "коп." or "копеек", such as "50 коп.", becomes
                            // the hundredths part and gives 0.5; a lone number without such a word
                            // counts as whole units.
                            sKopeyki = sValue;
                            sValue = "0";
                        } else
                            sKopeyki = "0";
                    }
                    // Each part is rounded to a whole number before combining, so the hundredths
                    // run is read as an integer count: "5" and "7" give 5 + 7/100 = 5.07, and a
                    // run of "150" would add 1.5.
                    result = (float) Math.round(Float.parseFloat(sValue)) + (float) Math.round(Float.parseFloat(sKopeyki)) / (float) 100;

                    return result;
                }
            }
        }
        throw new ParseException("Не найдено число в SMS сообщении");
    }

    /**
     * Inserts one row into the "history" table for the SIM in the "sim_current" preference and
     * returns true only when the insert succeeds. A message whose sms_time is older than the
     * newest sms_time already stored for that SIM is refused; that case and any SQLException from
     * the insert are logged and give false. The database is closed in the finally block on every
     * path.
     */
    private static boolean saveHistoryRecord(
            Context context,
            long time,
            String action,
            String rawMessage,
            float balance,
            float lastPrice,
            float todayPrice,
            float monthPrice,
            float yearPrice,
            float totalPrice,
            float todayPlus,
            float monthPlus,
            float yearPlus,
            float totalPlus,
            long sms_time) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sim_current = prefs.getString("sim_current", "");

        SQLiteDatabase db = new BalanceDatabase(context).getWritableDatabase();
        try {
            try {
                long last_sms_time = 0;
                // If this query fails, last_sms_time stays 0, so any message passes the age check.
                try {
                    Cursor cursor = db.query("history", new String[]{"MAX(sms_time)"},
                            "sim_serial = ?", new String[]{sim_current}, null, null, null);
                    if (cursor.moveToNext())
                        last_sms_time = cursor.getLong(0);
                    cursor.close();
                } catch (Exception e) {

                }

                // Equal times pass this check; a repeat is then stopped only if the insert throws,
                // which is logged as a possible duplicate.
                if (sms_time >= last_sms_time) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(time);

                    ContentValues values = new ContentValues();
                    values.put("time", time);
                    values.put("year", calendar.get(Calendar.YEAR));
                    // Calendar.MONTH is zero-based, so January is stored as 0.
                    values.put("month", calendar.get(Calendar.MONTH));
                    values.put("day", calendar.get(Calendar.DAY_OF_MONTH));
                    values.put("action", action);
                    values.put("raw_message", rawMessage);
                    values.put("balance", balance);
                    values.put("last_price", lastPrice);
                    // The change is split by sign: lastPrice -5 stores minus -5 and plus 0,
                    // lastPrice 20 stores minus 0 and plus 20.
                    values.put("minus", lastPrice < 0 ? lastPrice : 0);
                    values.put("plus", lastPrice > 0 ? lastPrice : 0);
                    values.put("today_price", todayPrice);
                    values.put("month_price", monthPrice);
                    values.put("year_price", yearPrice);
                    values.put("total_price", totalPrice);
                    values.put("today_plus", todayPlus);
                    values.put("month_plus", monthPlus);
                    values.put("year_plus", yearPlus);
                    values.put("total_plus", totalPlus);
                    values.put("sim_serial", sim_current);
                    // Without a timestamp, the sms_time column is left out of the row.
                    if (sms_time != 0)
                        values.put("sms_time", sms_time);

                    db.insertOrThrow("history", null, values);
                    db.close();

                    return true;
                } else {
                    throw new Exception("It's old SMS, ignoring.");
                }
            } catch (SQLException ex) {
                Log.e("cluBalance", "Can't write SMS to database. Duplicate SMS?");
            } catch (Exception ex) {
                Log.e("cluBalance", "Error: " + ex.getMessage());
            }

        } finally {
            try {
                db.close();
            } catch (Exception ex) {

            }
        }
        return false;
    }

    /**
     * Matches a sender against a ';'-separated list, ignoring case, spaces around entries and one
     * leading '+' on either side: the list "+7900; 123" matches "7900" and "123". An empty list
     * yields one empty entry, which matches only an empty number.
     */
    private static boolean isNumberInList(String phoneList, String number) {
        String[] split = phoneList.split(";");
        boolean result = false;
        number = number.toLowerCase();
        if (number.indexOf('+') == 0)
            number = number.substring(1);
        for (int i = 0; i < split.length; i++) {
            String phone = split[i].toLowerCase().trim();
            if (phone.indexOf('+') == 0)
                phone = phone.substring(1);
            if (number.equals(phone) || number.equals("+" + phone)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when the lowercased text contains any ';'-separated keyword, ignoring case. An empty
     * entry between two separators matches every text, since every string contains "".
     */
    private static boolean containsAnyKeyword(String keywords, String text) {
        boolean result = false;
        String[] split = keywords.split(";");
        String lowerText = text.toLowerCase();
        for (int i = 0; i < split.length; i++) {
            if (lowerText.contains(split[i].toLowerCase())) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.syncSimPreferences(context);
        Bundle extras = intent.getExtras();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored "problem" flag stops all handling, including the widget refresh and service
        // start at the end.
        if (prefs.getBoolean("problem", false))
            return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        String recvNumber = prefs.getString("recv_number", "").toLowerCase();
        String minus = prefs.getString("minus", "").toLowerCase();
        String afterSms = prefs.getString("after_sms", "").toLowerCase().replaceFirst("^\\+", "");
        boolean noblock = prefs.getBoolean("noblock", false);
        boolean kopeyki = prefs.getBoolean("kopeyki", false);
        String razr = prefs.getString("razr", "");
        String filter = prefs.getString("filter", "").toLowerCase();
        String ignore = prefs.getString("ignore", "").toLowerCase();
        String parse_after = prefs.getString("parse_after", "").toLowerCase();
        boolean update_zero = prefs.getBoolean("update_zero", false);
        boolean progressbar_max_autoupdate = prefs.getBoolean("progressbar_max_autoupdate", true);
        boolean math_inverse = prefs.getBoolean("math_inverse", false);
        boolean megafon_fix = prefs.getBoolean("megafon_fix", false);
        int progressbar_add = 0;
        try {
            // An unparsable value is overwritten with "0" and the local value stays 0, so the
            // progress-bar check below then accepts any non-negative change.
            progressbar_add = Integer.parseInt(prefs.getString("progressbar_add", "100"));
        } catch (Exception ex) {
            prefsEditor.putString("progressbar_add", "0").commit();
        }

        int math_add = 0;
        try {
            // A bad offset is reset the same way, to "0".
            math_add = Integer.parseInt(prefs.getString("math_add", "0"));
        } catch (Exception ex) {
            prefsEditor.putString("math_add", "0").commit();
        }

        String sNumber = "";

        if (extras != null) {
            Object[] pdus = (Object[]) extras.get("pdus");
            int size = pdus.length;
            StringBuffer sb = new StringBuffer();
            boolean firstel = true;
            long sms_time = 0;
            // Parts of a multipart message are joined in PDU order, but only parts whose sender,
            // without a leading '+', matches the first readable part's sender. A part with a null
            // sender is skipped while firstel stays true, so the next part becomes the first;
            // sms_time comes from that first part.
            for (int i = 0; i < size; i++) {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[i]);
                if (message == null)
                    continue;
                try {
                    if (firstel) {
                        sNumber = message.getOriginatingAddress();
                        if (sNumber == null)
                            continue;
                        sNumber = sNumber.toLowerCase();
                        if (sNumber.indexOf('+') == 0)
                            sNumber = sNumber.substring(1);
                        sms_time = message.getTimestampMillis();
                    }

                    if (firstel || message.getOriginatingAddress().toLowerCase().replaceFirst("^\\+", "").equals(sNumber)) {
                        sb.append(message.getMessageBody());
                        firstel = false;
                    }
                } catch (Exception ex) {
                    Log.e("cluBalance", "Error: " + ex.getClass());
                    ex.printStackTrace();
                }
            }

            boolean need_balance_request = false;
            boolean numberInList = isNumberInList(recvNumber, sNumber);
            if (numberInList) {
                String message = sb.toString();
                String messageLower = message.toLowerCase();
                boolean filtered = false;
                // Ignore keywords are checked before the filter: a matching message is dropped
                // and, unless noblock is set, the ordered broadcast is aborted so lower-priority
                // receivers do not get it.
                if (!ignore.equals("") && containsAnyKeyword(ignore, messageLower)) {
                    filtered = true;

                    if (!noblock)
                        abortBroadcast();
                } else if (!filter.equals("")) {
                    // With a filter list, a message containing none of its keywords is dropped but
                    // still passed on; if it came from the after_sms number, a balance request
                    // tagged "payment" is sent.
                    if (!containsAnyKeyword(filter, messageLower)) {
                        filtered = true;

                        if (sNumber.equals(afterSms) && !afterSms.equals("")) {
                            BalanceRequester.requestBalance(context, "payment");
                        }
                    }
                }

                if (!filtered) {
                    try {
                        float newBalance = 0;
                        float priceDelta;
                        float todayPrice = 0;
                        float monthPrice = 0;
                        float yearPrice = 0;
                        float todayPlus = 0;
                        float monthPlus = 0;
                        float yearPlus = 0;
                        float totalPrice;
                        float totalPlus;
                        long time = System.currentTimeMillis();

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(time);

                        boolean ismin = false;
                        // The minus keyword is searched in the whole message, before parse_after
                        // trimming, and forces a negative result below even though the number was
                        // parsed without a sign.
                        if (!minus.equals(""))
                            ismin = messageLower.contains(minus);

                        if (!parse_after.equals("")) {
                            // Parsing starts right after the first occurrence of parse_after: with
                            // "balance", the text "paid 50, balance 120" is read as " 120", so the
                            // earlier 50 is skipped.
                            int i = messageLower.indexOf(parse_after);
                            if (i >= 0) {
                                messageLower = messageLower.substring(i + parse_after.length());
                            }
                        }

                        newBalance = parseBalance(messageLower, kopeyki, razr);
                        // Sign, inversion and offset apply in this order: a parsed 120 with the
                        // minus keyword, math_inverse on and math_add 10 gives -120, then 120,
                        // then 130.
                        if (ismin && !(newBalance < 0))
                            newBalance *= -1;
                        if (math_inverse)
                            newBalance *= -1;

                        newBalance += math_add;
                        String action = prefs.getString("action", "unknown");
                        float oldBalanceDelta = 0.011f;
                        float oldBalance = prefs.getFloat("balance", Float.MIN_VALUE);
                        // A rise of at most 0.011 over the stored balance is treated as no change:
                        // old 100.00 and new 100.01 keep 100.00, so such a step is not counted as
                        // a top-up.
                        if (newBalance > oldBalance && newBalance <= oldBalance + oldBalanceDelta)
                            newBalance = oldBalance;

                        long oldTime = prefs.getLong("time", 0);
                        Calendar prevCalendar = Calendar.getInstance();
                        prevCalendar.setTimeInMillis(oldTime);

                        // Each period counter restarts from zero when that calendar field or the
                        // year differs from the time of the previous balance.
                        if (calendar.get(Calendar.DAY_OF_YEAR) == prevCalendar.get(Calendar.DAY_OF_YEAR)
                                && calendar.get(Calendar.YEAR) == prevCalendar.get(Calendar.YEAR)) {
                            todayPrice = prefs.getFloat("today_price", 0);
                            todayPlus = prefs.getFloat("today_plus", 0);
                        }
                        if (calendar.get(Calendar.MONTH) == prevCalendar.get(Calendar.MONTH)
                                && calendar.get(Calendar.YEAR) == prevCalendar.get(Calendar.YEAR)) {
                            monthPrice = prefs.getFloat("month_price", 0);
                            monthPlus = prefs.getFloat("month_plus", 0);
                        }
                        if (calendar.get(Calendar.YEAR) == prevCalendar.get(Calendar.YEAR)) {
                            yearPrice = prefs.getFloat("year_price", 0);
                            yearPlus = prefs.getFloat("year_plus", 0);
                        }
                        totalPrice = prefs.getFloat("total_price", 0);
                        totalPlus = prefs.getFloat("total_plus", 0);

                        // When "balance" was never stored, the Float.MIN_VALUE default marks that
                        // and the change is 0, so the first reading adds nothing to the counters.
                        priceDelta = (oldBalance != Float.MIN_VALUE) ? newBalance - oldBalance : 0;
                        // Losses accumulate as negative values in the price counters and gains as
                        // positive values in the plus counters: old 100, new 70 adds -30 to each
                        // price counter.
                        if (priceDelta < 0) {
                            todayPrice += priceDelta;
                            monthPrice += priceDelta;
                            yearPrice += priceDelta;
                            totalPrice += priceDelta;
                        }
                        if (priceDelta > 0) {
                            todayPlus += priceDelta;
                            monthPlus += priceDelta;
                            yearPlus += priceDelta;
                            totalPlus += priceDelta;
                        }

                        // Reached only after a successful parse, so a message that fails to parse
                        // still passes on to later receivers.
                        if (!noblock)
                            abortBroadcast();

                        // With megafon_fix, a changed balance is accepted only once the same value
                        // arrives twice in a row. Trace: old 100, a reply of 90 stores balance_fix
                        // 90 with count 1 and sets need_balance_request, so nothing is saved and
                        // another request follows; a second 90 matches, clears the state and is
                        // saved. If every reply differs, after three stored values the fourth
                        // differing value clears the state and is saved.
                        if (megafon_fix) {
                            if (newBalance != oldBalance) {
                                float balance_fix = prefs.getFloat("balance_fix", Float.MIN_VALUE);
                                int balance_fix_count = prefs.getInt("balance_fix_count", 0);
                                if (balance_fix != newBalance) {
                                    if (balance_fix_count >= 3) {
                                        Log.i("cluBalance", "Too many errors (Megafon fix)");
                                        prefsEditor.remove("balance_fix");
                                        prefsEditor.remove("balance_fix_count");
                                    } else {
                                        balance_fix_count++;
                                        Log.i("cluBalance", "Need to request balance again #" + balance_fix_count + " (Megafon fix)");
                                        need_balance_request = true;
                                        prefsEditor.putFloat("balance_fix", newBalance);
                                        prefsEditor.putInt("balance_fix_count", balance_fix_count);
                                    }
                                } else {
                                    Log.i("cluBalance", "Balance is ok now (Megafon fix)");
                                    prefsEditor.remove("balance_fix");
                                    prefsEditor.remove("balance_fix_count");
                                }
                            } else {
                                prefsEditor.remove("balance_fix");
                                prefsEditor.remove("balance_fix_count");
                            }
                        }

                        // The new balance and counters reach the preferences only after the
                        // history row is written; when the insert is refused, for example for an
                        // older SMS, the stored balance stays as it was, while rawBalance below is
                        // still updated.
                        if (!need_balance_request && saveHistoryRecord(context, time, action, message, newBalance, priceDelta, todayPrice, monthPrice, yearPrice,
                                totalPrice, todayPlus, monthPlus, yearPlus, totalPlus, sms_time)) {
                            prefsEditor.putBoolean("parse_error", false);
                            prefsEditor.putFloat("balance", newBalance);
                            prefsEditor.putFloat("old_balance", oldBalance);
                            if (priceDelta != 0 || update_zero)
                                prefsEditor.putFloat("last_price", priceDelta);
                            prefsEditor.putLong("time", time);
                            prefsEditor.putLong("smstime", sms_time);
                            prefsEditor.putLong("old_time", oldTime);
                            prefsEditor.putFloat("today_price", todayPrice);
                            prefsEditor.putFloat("month_price", monthPrice);
                            prefsEditor.putFloat("year_price", yearPrice);
                            prefsEditor.putFloat("total_price", totalPrice);
                            prefsEditor.putFloat("today_plus", todayPlus);
                            prefsEditor.putFloat("month_plus", monthPlus);
                            prefsEditor.putFloat("year_plus", yearPlus);
                            prefsEditor.putFloat("total_plus", totalPlus);
                            if (priceDelta > 0) {
                                prefsEditor.putLong("plus_time", time);
                            }
                            if (priceDelta < 0) {
                                prefsEditor.putLong("minus_time", time);
                            }

                            if (progressbar_max_autoupdate) {
                                // A top-up of at least progressbar_add resets the bar maximum to
                                // the whole part of the new balance: with progressbar_add 100, a
                                // +150 change to 230.7 stores "230".
                                if (priceDelta >= progressbar_add)
                                    prefsEditor.putString("progressbar_max", Integer.toString((int) newBalance));
                            }
                        }
                    } catch (NumberFormatException ex) {
                        // Number format errors and a text without digits both only set
                        // parse_error; balance and counters stay unchanged.
                        prefsEditor.putBoolean("parse_error", true);
                        Log.e("cluBalance", "Balance parse error");
                    } catch (ParseException ex) {
                        prefsEditor.putBoolean("parse_error", true);
                        Log.e("cluBalance", "Balance parse error");
                    }

                    prefsEditor.putString("rawBalance", message);
                    // While a repeat request is pending, "action" is kept so the next reply is
                    // saved with the same action label.
                    if (!need_balance_request)
                        prefsEditor.remove("action");
                    prefsEditor.commit();
                    Log.i("cluBalance", "Balance received");

                    // The repeat request is sent after commit, so the stored balance_fix state is
                    // already written when the reply is handled.
                    if (need_balance_request)
                        BalanceRequester.requestBalance(context, null);
                }
            } else if (sNumber.equals(afterSms) && !afterSms.equals("")) {
                BalanceRequester.requestBalance(context, "payment");
            }
            // These run for every SMS that carries extras, not only for matched senders.
            MainActivity.refreshWidgets(context);
            BalanceRequestService.startServiceIfEnabled(context);
        }
    }
}
