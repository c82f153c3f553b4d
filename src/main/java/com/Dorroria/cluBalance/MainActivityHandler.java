/*
 * Handler for a once-per-second refresh loop: each message updates the views, counts a tick while
 * a progress dialog exists and queues the next message.
 */
package com.Dorroria.cluBalance;

import android.os.Handler;
import android.os.Message;

final class MainActivityHandler extends Handler {

	final MainActivity activity;

	MainActivityHandler(MainActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message msg) {
		activity.updateViews();
		if (activity.progressDialog != null) {
			activity.waitTicks++;
		}
		// Once refreshHandler is null, no further message is queued.
		if (activity.refreshHandler != null)
			activity.refreshHandler.sendEmptyMessageDelayed(0, 1000);
	}

}
