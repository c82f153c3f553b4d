/*
 * Runs the backup import, dismisses the progress dialog, then sends the status plus 128 to the
 * preferences handler: success (1) becomes 129, unreadable storage 130, failure 132 and a missing
 * file 133.
 */
package com.Dorroria.cluBalance;

import android.app.ProgressDialog;
import android.content.Context;

final class BalanceImportTask implements Runnable {
	final Preferences preferences;
	private final Context context;
	private final ProgressDialog progressDialog;
	
	BalanceImportTask(Preferences preferences, Context context, ProgressDialog progressDialog) {
		this.preferences = preferences;
		this.context = context;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public final void run() {
		int status = BalanceDatabase.importBackup(context);
		progressDialog.cancel();
		preferences.uiHandler.sendEmptyMessage(128 + status);
	}
}
