/*
 * Fragment page that only inflates the truck camera layout and returns it, with no logic of its
 * own.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldevo.handheld.treadreader_handheld.R;

public class TruckCameraTab extends Fragment {

    public TruckCameraTab() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would add it twice.
        View myInflatedView = inflater.inflate(R.layout.truck_camera_tab,
                container, false);

        return myInflatedView;
    }



}
