/*
 * Launches TabsActivity through its full lifecycle and checks the pager's two pages, the first
 * title and switching to page 1.
 */
package com.cyvolin.ramcleaner.memorybooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {

	@Test
	public void launchShowsBothTabsAndSwitches() {
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Booster", pager.getAdapter().getPageTitle(0));
		// ViewPager by default also creates the page next to the current one, so the history tab's
		// clear button exists before any swipe.
		assertNotNull(activity.findViewById(R.id.circularButton1));
		assertNotNull(activity.findViewById(R.id.btn_clear));
		pager.setCurrentItem(1);
		assertEquals(1, pager.getCurrentItem());
	}
}
