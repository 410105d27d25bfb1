package com.lantalin.india;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Supplies the fragments for the tabbed ViewPager. Fragments are created on demand and may be
 * destroyed and recreated, with their state saved.
 */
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
                AllOffer tab1 = new AllOffer();
                return tab1;
            case 1:
                OnlineStoreoffer tab2 = new OnlineStoreoffer();
                return tab2;
            case 2:
                LocalStoreoffer tab3 = new LocalStoreoffer();
                return tab3;

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
