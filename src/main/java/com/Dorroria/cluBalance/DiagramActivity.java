/*
 * Shows a BarChartView built from intent extras: count bars (default 1), each with bottom, middle
 * and top labels from name_i, text1_i and text2_i and a value from value_i (default 0).
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DiagramActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int count = intent.getIntExtra("count", 1);
		BarChartView bc = new BarChartView(this, count);
		for (int i = 0; i < count; i++) {
			// A missing label extra passes null to the setter.
			bc.setBottomLabel(i, intent.getStringExtra("name_" + Integer.toString(i)));
			bc.setMiddleLabel(i, intent.getStringExtra("text1_" + Integer.toString(i)));
			bc.setTopLabel(i, intent.getStringExtra("text2_" + Integer.toString(i)));
			bc.setValue(i, intent.getFloatExtra("value_" + Integer.toString(i), 0));
		}
		setContentView(bc);
		bc.requestFocus();
	}
}
