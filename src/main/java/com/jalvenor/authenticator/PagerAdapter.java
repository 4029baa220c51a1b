/*
 * Maps tab positions to pager pages and creates a new About, third-party or Help fragment each
 * time the pager asks for a page.
 */
package com.jalvenor.authenticator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The pages of InfoActivity's pager, in the order of its tabs: About, 3rd Party, Help.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    private final int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new AboutFragment();
            case 1:
                return new ThirdPartyFragment();
            case 2:
                return new HelpFragment();
            // Positions past 2 yield null, so the tab count given to the constructor must not
            // exceed 3.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // The count comes from the caller, not from the switch above.
        return mNumOfTabs;
    }
}
