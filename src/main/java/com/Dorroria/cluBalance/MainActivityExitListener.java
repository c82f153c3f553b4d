/*
 * Dialog button handler that closes the whole main activity through finish, not just the dialog.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class MainActivityExitListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	MainActivityExitListener(MainActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
