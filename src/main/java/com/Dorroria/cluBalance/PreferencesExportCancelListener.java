/*
 * Cancels the export confirmation dialog, whatever the button. The Preferences screen passed in is
 * stored but never read here.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

/**
 * Dialog button handler that only cancels its dialog.
 */
final class PreferencesExportCancelListener implements DialogInterface.OnClickListener {
	final Preferences preferences;
	
	PreferencesExportCancelListener(Preferences preferences) {
		this.preferences = preferences;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int button) {
		dialog.cancel();
	}
}
