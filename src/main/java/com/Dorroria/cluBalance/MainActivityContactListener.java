/*
 * Dialog button handler that passes the click to the main activity's openContactPage, whichever
 * button fired.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class MainActivityContactListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	MainActivityContactListener(MainActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		activity.openContactPage();
	}

}
