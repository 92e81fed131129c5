/*
 * Fragment that only inflates the circular live-scan decision layout used by
 * LiveScanDecisionFragment and returns it, reading no arguments or state and attaching no click
 * listeners.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldevo.handheld.treadreader_handheld.R;

public class LiveScanDecisionNew extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_circular_live_scan_decision, container, false);

        return view;
    }
}
