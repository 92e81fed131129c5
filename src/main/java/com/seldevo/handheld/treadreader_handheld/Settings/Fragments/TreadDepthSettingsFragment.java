/*
 * Builds a settings screen that pages through tread-depth tabs: onCreateView inflates the layout,
 * gives the ViewPager a TreadViewPagerAdapter made from Titles and tabNos, then binds the
 * SlidingTabLayout to that pager. The host activity's support action bar is hidden each time the
 * fragment resumes and shown again when it stops, so the bar stays hidden only while this screen
 * is in the foreground. Both toolbar methods cast the host to AppCompatActivity and call its
 * support action bar directly, so the host must be an AppCompatActivity with an action bar set.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Adapters.TreadViewPagerAdapter;
import com.seldevo.handheld.treadreader_handheld.SlidingTab.SlidingTabLayout;

public class TreadDepthSettingsFragment extends Fragment{
    ViewPager viewPager;
    TreadViewPagerAdapter viewPagerAdapter;
    SlidingTabLayout tabs;
    /**
     * Titles and tabNos both go to the adapter; here there is one title and a count of 1.
     */
    CharSequence Titles[] = {"Car"};
    int tabNos = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_settings_treads, container, false);

        // The pages are managed by this fragment's child manager, so they come back with its view.
        viewPagerAdapter = new TreadViewPagerAdapter(getChildFragmentManager(), Titles, tabNos);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(viewPagerAdapter);

        // Assign the SlidingTabLayout to our SlidingTabLayout instance
        tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
        // Make the tabs share the screen width evenly
        tabs.setDistributeEvenly(true);
        // Set custom indicator colour accepting a resource colour
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int i) {
                // Every tab index gets the same indicator colour, which is looked up from
                // resources on each call.
                return getResources().getColor(R.color.colorPrimary);
            }
        });
        tabs.setViewPager(viewPager);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        showToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideToolbar();
    }

    public void hideToolbar(){
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.hide();
    }

    public void showToolbar(){
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.show();
    }

}
