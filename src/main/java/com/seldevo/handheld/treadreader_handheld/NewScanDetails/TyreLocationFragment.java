/*
 * Shows four tyre images as a picker for a single tyre position and highlights the chosen one. The
 * onCreateView method looks up the images, wires each to HandleTyreLocation, and restores the last
 * position from the preferences file that NewScanDetailsActivity writes. A tap updates
 * currentTyreLoc, redraws the images and passes the position to the host activity, which saves it;
 * the fragment itself only reads the preferences. The onAttach method requires the host to
 * implement OnFragmentInteractionListener, and onDetach clears it, so reports reach the host only
 * while attached.
 */
package com.seldevo.handheld.treadreader_handheld.NewScanDetails;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seldevo.handheld.treadreader_handheld.R;

public class TyreLocationFragment extends Fragment {

    private ImageView FrontLeft_imageSource;
    private ImageView FrontRight_imageSource;
    private ImageView RearLeft_imageSource;
    private ImageView RearRight_imageSource;

    /**
     * Stored by ordinal, so FrontLeft is 0 and RearRight is 3; the default of 0, used when nothing
     * is saved, means FrontLeft.
     */
    public enum TyreLocation{
        FrontLeft,
        FrontRight,
        RearLeft,
        RearRight
    }

    private TyreLocationFragment.TyreLocation currentTyreLoc = TyreLocation.FrontLeft;

    /**
     * Resets all four images to non-selected and then marks one, so exactly one tyre shows as
     * selected. Relies on the views assigned in onCreateView, which are still null before it runs.
     */
    public void DisplayTyreLocation(){
        switch (currentTyreLoc){
            case FrontLeft:{
                UnSelectAllTyres();
                FrontLeft_imageSource.setImageResource(R.drawable.ic_selected_tyre);
            }
            break;
            case FrontRight:{
                UnSelectAllTyres();
                FrontRight_imageSource.setImageResource(R.drawable.ic_selected_tyre);
            }
            break;
            case RearLeft:{
                UnSelectAllTyres();
                RearLeft_imageSource.setImageResource(R.drawable.ic_selected_tyre);
            }
            break;
            case RearRight:{
                UnSelectAllTyres();
                RearRight_imageSource.setImageResource(R.drawable.ic_selected_tyre);
            }
            break;
        }
    }

    private void UnSelectAllTyres(){
        FrontLeft_imageSource.setImageResource(R.drawable.ic_non_selected_tyre);
        FrontRight_imageSource.setImageResource(R.drawable.ic_non_selected_tyre);
        RearLeft_imageSource.setImageResource(R.drawable.ic_non_selected_tyre);
        RearRight_imageSource.setImageResource(R.drawable.ic_non_selected_tyre);
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TyreLocationFragment.
     */
    public static TyreLocationFragment newInstance(String param1, String param2) {
        TyreLocationFragment fragment = new TyreLocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public TyreLocationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewWithUI = inflater.inflate(R.layout.fragment_tyre_location, container, false);

        // These lookups must finish before DisplayTyreLocation runs or any tap arrives, since both
        // dereference all four image views.
        FrontLeft_imageSource = (ImageView) viewWithUI.findViewById(R.id.newscan_tyrechoose_fl);
        FrontRight_imageSource = (ImageView) viewWithUI.findViewById(R.id.newscan_tyrechoose_fr);
        RearLeft_imageSource = (ImageView) viewWithUI.findViewById(R.id.newscan_tyrechoose_rl);
        RearRight_imageSource = (ImageView) viewWithUI.findViewById(R.id.newscan_tyrechoose_rr);

        FrontLeft_imageSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleTyreLocation(TyreLocation.FrontLeft);
            }
        });

        FrontRight_imageSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleTyreLocation(TyreLocation.FrontRight);
            }
        });

        RearLeft_imageSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleTyreLocation(TyreLocation.RearLeft);
            }
        });

        RearRight_imageSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleTyreLocation(TyreLocation.RearRight);
            }
        });

        //load tyre location
        final SharedPreferences tyreDirectionPreferences = getActivity().getSharedPreferences(NewScanDetailsActivity.TYRE_DETAILS_PREFERENCES, Context.MODE_PRIVATE);
        // For example, a saved 2 gives values()[2], RearLeft, so only the rear left image is drawn
        // selected when the view appears.
        currentTyreLoc = TyreLocation.values()[tyreDirectionPreferences.getInt(NewScanDetailsActivity.locationKey, 0)];
        DisplayTyreLocation();

        return viewWithUI;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void onButtonPressed(TyreLocation tyre_location) {
        // Null while detached; in that case the choice is still shown but nothing is reported or
        // saved.
        if (mListener != null) {
            mListener.onFragmentInteraction(tyre_location);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host without the interface fail as soon as it is attached, not on
        // the first tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(TyreLocation tyre_location);
    }

    /**
     * The state change and redraw come before the host is told, so the screen already shows the
     * position that the host then saves.
     */
    private void HandleTyreLocation(TyreLocation tyre) {

        currentTyreLoc = tyre;
        DisplayTyreLocation();

        onButtonPressed(currentTyreLoc);
    }
}
