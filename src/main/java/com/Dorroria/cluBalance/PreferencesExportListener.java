/*
 * Dialog click listener that starts the backup export in Preferences when any of the dialog's
 * buttons is clicked.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class PreferencesExportListener implements DialogInterface.OnClickListener {
	final Preferences preferences;
	
	PreferencesExportListener(Preferences preferences) {
		this.preferences = preferences;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int button) {
		preferences.exportBackup();
	}
}
