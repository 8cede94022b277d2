/*
 * The list is the only state: getItem returns its entry and getCount its size, so page i is the
 * i-th fragment added.
 */
package com.elvalio.itelmobiledialer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewPager adapter over a list of fragments, one page each, in the order they were added.
 */
public final class FragmentListPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds the pages in the order they were added.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentListPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Appends a page after the last one.
     */
    public void addFragment(Fragment fragment) {
        // A pager already showing this adapter learns of the new page only after
        // notifyDataSetChanged is called.
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // position must be in 0..getCount()-1; outside that range the list throws
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The number of fragments added so far.
        return fragments.size();
    }
}
