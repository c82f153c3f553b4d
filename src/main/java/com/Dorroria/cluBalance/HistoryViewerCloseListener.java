/*
 * Close button handler that cancels the clicked dialog; the viewer screen itself is not finished.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class HistoryViewerCloseListener implements DialogInterface.OnClickListener {

	final HistoryViewer viewer;

	HistoryViewerCloseListener(HistoryViewer viewer) {
		this.viewer = viewer;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
