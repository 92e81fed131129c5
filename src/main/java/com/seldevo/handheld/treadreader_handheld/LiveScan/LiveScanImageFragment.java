package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;

import java.io.File;
import java.io.IOException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LiveScanImageFragment.OnFragmentInteractionListener3} interface
 * to handle interaction events.
 * Use the {@link LiveScanImageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */


public class LiveScanImageFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;

    private ImageView masterImg;

    private OnFragmentInteractionListener3 mListener;

    public LiveScanImageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LiveScanImageFragment.
     */
    public static LiveScanImageFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle set on the fragment so they survive the framework recreating
        // it. onCreate reads them back.
        LiveScanImageFragment fragment = new LiveScanImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor instead of
        // newInstance, and mParam1 then stays null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_scan_image, container, false);

        // Kept in a field because ShowImg later puts the decoded bitmap here. It is null until the
        // view has been created.
        masterImg = (ImageView) view.findViewById(R.id.livescan_showimage_imgview);
        TextView regNumberTxt = (TextView) view.findViewById(R.id.livescan_showimage_regnumber);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction3(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener. Attaching to any other context fails
        // at once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener3) {
            mListener = (OnFragmentInteractionListener3) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the activity. onButtonPressed
        // checks for null before calling it.
        mListener = null;
    }

    /**
     * The scan button on the decision fragment is enabled first, so it ends up enabled whether or
     * not the image loads. Returns true only when the file exists and decodes to a bitmap. A
     * missing or undecodable file sends "Empty Image!" to the listener and returns false.
     */
    public boolean ShowImg(String imgPath) throws IOException {
        boolean result = false;
        QuickScanDecisionFragment quickScanDecFragment = (QuickScanDecisionFragment) getFragmentManager().findFragmentById(R.id.quickscan_decision_newscan);

        quickScanDecFragment.enableScanButton(true);
        File img = new File(imgPath);

        if (img.exists()) {

            // decodeFile returns null instead of throwing when the data cannot be decoded, which
            // is why the result is checked below.
            Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
            if (myBitmap != null) {
                masterImg.setImageBitmap(myBitmap);
                result = true;
            } else {
                mListener.onFragmentInteraction3("Empty Image!");
            }

        } else {
            mListener.onFragmentInteraction3("Empty Image!");
        }
        return result;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener3 {
        void onFragmentInteraction3(String uri);
    }


}
