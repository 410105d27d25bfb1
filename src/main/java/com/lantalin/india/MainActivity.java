package com.lantalin.india;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher. Hosts the three offer tabs in a ViewPager; the options menu shows Home or the city
 * coupons in their place, on the back stack.
 */
public class MainActivity extends FragmentActivity {
	ViewPager pager;
	PagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		pager = (ViewPager) findViewById(R.id.pager);
		// Three pages, one per offer tab.
		adapter = new PagerAdapter(getSupportFragmentManager(), 3);
		pager.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment fragment;
		if (item.getItemId() == R.id.menu_home) {
			fragment = new Home();
		} else if (item.getItemId() == R.id.menu_city_coupons) {
			fragment = new CitywiseCoupon();
		} else {
			return super.onOptionsItemSelected(item);
		}
		// The back-stack entry lets back return to the tabs instead of finishing the activity.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
				.addToBackStack(null).commit();
		return true;
	}

	/**
	 * Hands the press to the shown fragment, which stops its refresh when the back stack is empty
	 * and pops the stack otherwise; with an empty back stack the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// An empty back stack means the pager tabs are what the user sees; otherwise it is the
		// container's fragment.
		boolean tabsShown = fm.getBackStackEntryCount() == 0;
		// The adapter is asked for the fragment at the current page so that the tab actually on
		// screen gets the press.
		Fragment shown = tabsShown
				? (Fragment) adapter.instantiateItem(pager, pager.getCurrentItem())
				: fm.findFragmentById(R.id.container);
		if (shown instanceof AllOffer) {
			((AllOffer) shown).onBackPressed();
		} else if (shown instanceof OnlineStoreoffer) {
			((OnlineStoreoffer) shown).onBackPressed();
		} else if (shown instanceof LocalStoreoffer) {
			((LocalStoreoffer) shown).onBackPressed();
		} else if (shown instanceof Home) {
			((Home) shown).onBackPressed();
		} else if (shown instanceof CitywiseCoupon) {
			((CitywiseCoupon) shown).onBackPressed();
		}
		// finish() comes after the fragment's own handler, so the shown tab's refresh is stopped
		// first.
		if (tabsShown) {
			finish();
		}
	}
}
