/*
 * Dialog button handler that opens the buy address from the string resources, started through the
 * held HistoryViewer.
 */
package com.Dorroria.cluBalance;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

final class HistoryViewerBuyListener implements DialogInterface.OnClickListener {

	final HistoryViewer viewer;

	private final Resources resources;

	HistoryViewerBuyListener(HistoryViewer viewer, Resources resources) {
		this.viewer = viewer;
		this.resources = resources;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// ACTION_VIEW with a parsed URI lets the system pick an app able to show the address, such
		// as a browser.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.buy_url)));
		viewer.startActivity(browserIntent);
	}

}
