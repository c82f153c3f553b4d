/*
 * Dismiss button handler that cancels the clicked dialog and does nothing else on the viewer.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class HistoryViewerDismissListener implements DialogInterface.OnClickListener {

	final HistoryViewer viewer;

	HistoryViewerDismissListener(HistoryViewer viewer) {
		this.viewer = viewer;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
