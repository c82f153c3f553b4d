/*
 * Dialog OK handler that starts deleting the held history record with progress shown.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class HistoryDetailOkListener implements DialogInterface.OnClickListener {

	final HistoryDetailDialog dialog;

	HistoryDetailOkListener(HistoryDetailDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// this.dialog is needed because the parameter of the same name shadows the field.
		HistoryDetailDialog.deleteRecordWithProgress(this.dialog);
	}

}
