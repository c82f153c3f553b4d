/*
 * Dialog click listener that finishes the main activity whichever button is pressed, since the
 * button argument is ignored.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	FinishActivityListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int button) {
		activity.finish();
	}
}
