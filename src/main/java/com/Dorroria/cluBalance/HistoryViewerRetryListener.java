/*
 * Dialog button handler that retries by asking the held viewer to open its database again.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class HistoryViewerRetryListener implements DialogInterface.OnClickListener {

	final HistoryViewer viewer;

	HistoryViewerRetryListener(HistoryViewer viewer) {
		this.viewer = viewer;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		viewer.openDatabase();
	}

}
