/*
 * Shows the fragment_scan_imageview layout: the fragment inflates it without attaching it to the
 * container, and holds no state, arguments or listener.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldevo.handheld.treadreader_handheld.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class LiveScanFragmentImage extends Fragment {

	
	/**
	 * The framework recreates fragments through a public no-argument constructor, so this one must
	 * stay.
	 */
	public LiveScanFragmentImage()
	{}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_scan_imageview,container,false);

		return  view;
	}

}
