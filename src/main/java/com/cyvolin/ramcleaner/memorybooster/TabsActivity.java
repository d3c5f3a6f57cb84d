/*
 * FragmentPagerAdapter builds a page only when the fragment manager holds none for that position.
 * It then keeps the page attached under the tag "android:switcher:" plus the pager id and the
 * position, which is how the tests find each tab.
 */
package com.cyvolin.ramcleaner.memorybooster;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The app's start: the booster (MainFragment) and the history cleaner (HistoryFragment) as two
 * tabs in a ViewPager, switched by swiping, with their titles in the strip above.
 */
public class TabsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_layout);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// Position 0 is the booster and every other position gives the history tab;
				// getCount keeps positions to 0 and 1.
				return position == 0 ? new MainFragment() : new HistoryFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.tab_booster : R.string.tab_history);
			}
		});
	}
}
