/*
 * Dialog button handler that cancels the dialog whose button was pressed, without calling the
 * viewer.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class HistoryViewerCancelListener implements DialogInterface.OnClickListener {

	final HistoryViewer viewer;

	HistoryViewerCancelListener(HistoryViewer viewer) {
		this.viewer = viewer;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
