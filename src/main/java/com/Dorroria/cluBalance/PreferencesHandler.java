/*
 * Shows the Preferences dialog whose id equals the message code, so a message with what 128 shows
 * dialog 128.
 */
package com.Dorroria.cluBalance;

import android.os.Handler;
import android.os.Message;

final class PreferencesHandler extends Handler {
	final Preferences preferences;
	
	PreferencesHandler(Preferences preferences) {
		this.preferences = preferences;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		preferences.showDialog(msg.what);
	}
}
