package com.Dorroria.cluBalance;

import android.content.Context;
import android.content.DialogInterface;

final class MainActivityPresetListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	private final String operator;
	private final Context context;
	private final String operatorName;

	MainActivityPresetListener(MainActivity activity, String operator, Context context, String operatorName) {
		this.activity = activity;
		this.operator = operator;
		this.context = context;
		this.operatorName = operatorName;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// A null or empty operator code shows dialog 7 without applying defaults. Otherwise dialog 3
		// appears when applyOperatorDefaults returns true, and dialog 2 when it returns false.
		if (operator == null || operator.equals(""))
			activity.showDialog(7);
				
		else {
			if (MainActivity.applyOperatorDefaults(context, operator, operatorName))
				activity.showDialog(3);
			else
				activity.showDialog(2);
		}
	}

}
