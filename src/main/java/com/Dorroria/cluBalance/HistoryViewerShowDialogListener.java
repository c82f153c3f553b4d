package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class HistoryViewerShowDialogListener implements DialogInterface.OnClickListener {

	final HistoryViewer viewer;

	HistoryViewerShowDialogListener(HistoryViewer viewer) {
		this.viewer = viewer;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// Shows viewer dialog 7 whichever button was pressed.
		viewer.showDialog(7);
	}

}
