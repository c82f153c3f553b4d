/*
 * Runnable that recomputes history for the held dialog, refreshes the main screen, then closes the
 * progress dialog and the detail screen.
 */
package com.Dorroria.cluBalance;

import android.app.ProgressDialog;
import android.content.Context;

final class HistoryDetailSyncTask implements Runnable {

	final HistoryDetailDialog dialog;
	
	private final Context context;
	private final ProgressDialog progressDialog;
	
	HistoryDetailSyncTask(HistoryDetailDialog dialog, Context context, ProgressDialog progressDialog) {
		this.dialog = dialog;
		this.context = context;
		this.progressDialog = progressDialog;
	}

	public final void run() {
		dialog.recalculateHistory();
		MainActivity.refreshFromHistory(context, true);
		// The result has to be set before finish() for the caller to receive it.
		dialog.setResult(2);
		progressDialog.cancel();
		dialog.finish();
	}
	
}
