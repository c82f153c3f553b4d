/*
 * Runs the backup export, dismisses the progress dialog, then sends the status plus 128 to the
 * preferences handler: success (0) becomes 128, unwritable storage 130 and a failed export 131.
 */
package com.Dorroria.cluBalance;

import android.app.ProgressDialog;
import android.content.Context;

final class BalanceExportTask implements Runnable {
	final Preferences preferences;
	private final Context context;
	private final ProgressDialog progressDialog;
	
	BalanceExportTask(Preferences preferences, Context context, ProgressDialog progressDialog) {
		this.preferences = preferences;
		this.context = context;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public final void run() {
		int status = BalanceDatabase.exportBackup(context);
		progressDialog.cancel();
		preferences.uiHandler.sendEmptyMessage(128 + status);
	}
}
