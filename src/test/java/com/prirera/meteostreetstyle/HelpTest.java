/*
 * Follows the first-run help that the main screen starts while help_read is unset. Help pages
 * through four views with next, prev and back. On the last page, next stores help_read and
 * finishes the screen, after which resuming the main screen starts nothing. indicator() finds
 * which page dot is coloured blue and asserts that no more than one is.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HelpTest extends Backend {
	/** Index of the indicator that shows the current page (the one coloured blue). */
	static int indicator(Help help) {
		// Returns -1 when no dot is blue. A second blue dot fails the assertion, so every call
		// checks that a single page is marked current.
		int blue = help.getResources().getColor(R.color.blue);
		int[] ids = {R.id.lnPage1, R.id.lnPage2, R.id.lnPage3, R.id.lnPage4};
		int found = -1;
		for (int i = 0; i < ids.length; i++)
			if (((ColorDrawable) help.findViewById(ids[i]).getBackground()).getColor() == blue) {
				assertEquals(-1, found);
				found = i;
			}
		return found;
	}

	@Test
	public void firstRunWalksFourPagesAndTheLastNextStoresHelpRead() {
		ActivityController<MainActivity> main = StartTest.launch();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.view_pager);
		View next = help.findViewById(R.id.lnNext);
		View prev = help.findViewById(R.id.lnPrev);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(0, indicator(help));
		assertEquals(View.INVISIBLE, prev.getVisibility());
		// Back acts as prev on the later pages, but on page 0 it neither turns the page nor
		// finishes the screen.
		help.dispatchKeyEvent(back); // back on the first page stays
		assertEquals(0, pager.getCurrentItem());
		assertFalse(help.isFinishing());

		for (int page = 1; page <= 3; page++) {
			next.performClick();
			assertEquals(page, pager.getCurrentItem());
			assertEquals(page, indicator(help));
			assertEquals(View.VISIBLE, prev.getVisibility());
		}
		// On the last page the next label reads OK instead of help_next.
		assertEquals("OK", ((TextView) help.findViewById(R.id.tvNext)).getText().toString());

		help.dispatchKeyEvent(back);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, indicator(help));
		prev.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(help.getString(R.string.help_next), ((TextView) help.findViewById(R.id.tvNext)).getText().toString());

		next.performClick();
		next.performClick();
		// Two clicks from page 1 only bring the pager back to page 3, so help_read stays false
		// until next is pressed on the last page.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(help).getBoolean("help_read", false));
		next.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(help).getBoolean("help_read", false));
		assertTrue(help.isFinishing());

		// Help read: the main screen no longer opens it
		main.pause().resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}
}
