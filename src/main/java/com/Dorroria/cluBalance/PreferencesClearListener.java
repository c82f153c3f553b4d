/*
 * Dialog click listener that clears the stored history through MainActivity using the application
 * context, for any button pressed.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class PreferencesClearListener implements DialogInterface.OnClickListener {
	final Preferences preferences;
	
	PreferencesClearListener(Preferences preferences) {
		this.preferences = preferences;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int button) {
		MainActivity.clearHistory(preferences.getApplicationContext());
	}
}
