/*
 * Dialog button handler that cancels the dialog whose button was pressed, leaving the activity
 * alone.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class MainActivityCancelListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	MainActivityCancelListener(MainActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
