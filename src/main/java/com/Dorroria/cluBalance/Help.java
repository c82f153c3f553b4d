/*
 * Shows one help page whose title and body strings are chosen by the page extra, which defaults to
 * 0.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Help extends Activity {
	public static int currentPage = 0;	
	static int pageCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		int page = getIntent().getIntExtra("page", 0);
		
		TextView title = (TextView) findViewById(R.id.TextViewHelpTitle);
		TextView bodytext = (TextView) findViewById(R.id.TextViewHelp);
		
		// Only pages 0 to 2 have text; any other number leaves both TextViews as the help layout
		// defines them.
		switch (page) {
		case 0:
			title.setText(R.string.help_main);
			bodytext.setText(R.string.help_text_main);
			break;
		case 1:
			title.setText(R.string.help_schedule);
			bodytext.setText(R.string.help_text_schedule);
			break;
		case 2:
			title.setText(R.string.help_widgets);
			bodytext.setText(R.string.help_text_widgets);
			break;
		}
		
	}
}
