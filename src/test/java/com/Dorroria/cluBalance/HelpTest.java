/*
 * Starts the Help activity once for each "page" extra from 0 to 2 and checks that its title and
 * body TextViews show that page's pair of strings.
 */
package com.Dorroria.cluBalance;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@Test
	public void pagesShowTheirOwnTitleAndText() {
		// Title and body ids alternate in page order, so page p uses indices 2p and 2p+1; page 1
		// expects help_schedule and help_text_schedule.
		int[] texts = { R.string.help_main, R.string.help_text_main, R.string.help_schedule,
			R.string.help_text_schedule, R.string.help_widgets, R.string.help_text_widgets };
		for (int page = 0; page < 3; page++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), Help.class).putExtra("page", page);
			Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
			assertEquals(help.getString(texts[2 * page]), ((TextView) help.findViewById(R.id.TextViewHelpTitle)).getText().toString());
			assertEquals(help.getString(texts[2 * page + 1]), ((TextView) help.findViewById(R.id.TextViewHelp)).getText().toString());
		}
	}
}
