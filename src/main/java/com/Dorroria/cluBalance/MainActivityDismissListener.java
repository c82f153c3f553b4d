/*
 * Dismiss button handler that cancels the clicked dialog without calling into the main activity.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class MainActivityDismissListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	MainActivityDismissListener(MainActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
