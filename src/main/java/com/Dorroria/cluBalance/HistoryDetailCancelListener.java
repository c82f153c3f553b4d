/*
 * Dialog button handler that only cancels the dialog whose button was pressed.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class HistoryDetailCancelListener implements DialogInterface.OnClickListener {

	final HistoryDetailDialog dialog;

	HistoryDetailCancelListener(HistoryDetailDialog dialog) {
		this.dialog = dialog;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// This dialog is the clicked DialogInterface parameter, which shadows the field.
		dialog.cancel();
	}

}
