/*
 * Handler that shows the viewer dialog whose id arrives in each message's what field.
 */
package com.Dorroria.cluBalance;

import android.os.Handler;
import android.os.Message;

final class HistoryViewerHandler extends Handler {

	final HistoryViewer viewer;

	HistoryViewerHandler(HistoryViewer viewer) {
		this.viewer = viewer;
	}
	
	public final void handleMessage(Message msg) {
		viewer.showDialog(msg.what);
	}

}
