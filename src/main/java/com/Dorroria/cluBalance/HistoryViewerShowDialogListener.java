/*
 * Dialog button handler that opens the viewer's buy-pro warning dialog through showDialog, using
 * the id constant held on the viewer.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class HistoryViewerShowDialogListener implements DialogInterface.OnClickListener {

	final HistoryViewer viewer;

	HistoryViewerShowDialogListener(HistoryViewer viewer) {
		this.viewer = viewer;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// Shows the buy-pro warning whichever button was pressed.
		viewer.showDialog(viewer.DIALOG_BUY_PRO_WARNING);
	}

}
