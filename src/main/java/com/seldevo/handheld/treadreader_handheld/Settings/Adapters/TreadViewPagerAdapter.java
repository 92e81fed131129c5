/*
 * Supplies pages to a fragment pager: the tab count and titles come from the constructor, and
 * getItem builds a fresh TreadDepthCarTab for page 0.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.TreadDepthCarTab;

public class TreadViewPagerAdapter extends FragmentStatePagerAdapter {

    CharSequence[] Titles;
    int NumbOfTabs;

    /**
     * getPageTitle indexes titles by position, so the array needs at least numbOfTabsumb entries.
     */
    public TreadViewPagerAdapter(FragmentManager fm, CharSequence[] titles, int numbOfTabsumb){

        super(fm);
        this.Titles = titles;
        this.NumbOfTabs = numbOfTabsumb;

    }

    @Override
    public Fragment getItem(int position) {

        // Only page 0 yields a fragment, and a new instance is created on each request.
        if(position == 0){

            TreadDepthCarTab car = new TreadDepthCarTab();
            return car;

        } else {

            return null;

        }

    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
