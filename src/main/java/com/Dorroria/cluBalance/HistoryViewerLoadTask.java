/*
 * Runnable that reloads the viewer's list and, once reloadList returns, cancels the progress
 * dialog shown during loading.
 */
package com.Dorroria.cluBalance;

import android.app.ProgressDialog;

final class HistoryViewerLoadTask implements Runnable {

	final HistoryViewer viewer;

	private final ProgressDialog progressDialog;

	HistoryViewerLoadTask(HistoryViewer viewer, ProgressDialog progressDialog) {
		this.viewer = viewer;
		this.progressDialog = progressDialog;
	}
	
	public final void run() {
		viewer.reloadList();
		progressDialog.cancel();
	}
	
}
