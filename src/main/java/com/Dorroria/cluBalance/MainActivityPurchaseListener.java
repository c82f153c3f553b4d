package com.Dorroria.cluBalance;

import android.content.Context;
import android.content.DialogInterface;

final class MainActivityPurchaseListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	private final String key;
	private final Context context;
	private final String value;

	MainActivityPurchaseListener(MainActivity activity, String key, Context context, String value) {
		this.activity = activity;
		this.key = key;
		this.context = context;
		this.value = value;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// A null or empty key shows dialog 7 without applying defaults. Otherwise dialog 3 appears
		// when applyOperatorDefaults returns true, and dialog 2 when it returns false.
		if (key == null || key.equals(""))
			activity.showDialog(7);
				
		else {
			if (MainActivity.applyOperatorDefaults(context, key, value))
				activity.showDialog(3);
			else
				activity.showDialog(2);
		}
	}

}
