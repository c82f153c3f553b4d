/*
 * Dialog click listener that starts the backup import in Preferences when any of the dialog's
 * buttons is clicked.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class PreferencesImportListener implements DialogInterface.OnClickListener {
	final Preferences preferences;
	
	PreferencesImportListener(Preferences preferences) {
		this.preferences = preferences;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int button) {
		preferences.importBackup();
	}
}
