/*
 * Supplies one tread-depth settings page by inflating a fixed layout without attaching it; it
 * keeps no state and ignores its arguments and saved state.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldevo.handheld.treadreader_handheld.R;

public class TreadDepthTruckTab extends Fragment {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_truck_treads, container, false);

        return view;
    }
}
