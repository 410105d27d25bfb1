/*
 * Supplies the tab pages to a ViewPager: positions 0, 1 and 2 get new AllOffer, OnlineStoreoffer
 * and LocalStoreoffer fragments, and the page count is the number given to the constructor.
 */
package com.lantalin.india;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new AllOffer();
            case 1:
                return new OnlineStoreoffer();
            case 2:
                return new LocalStoreoffer();

            // Positions beyond 2 yield no fragment, so the tab count should be at most 3.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
