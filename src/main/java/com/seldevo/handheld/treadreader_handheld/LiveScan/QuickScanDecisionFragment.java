/*
 * Shows the quick-scan New Scan, exit and report buttons and forwards their clicks to the host
 * activity, which onAttach requires to implement both nested interfaces. A New Scan tap calls the
 * host's onRescanClick, then Constants.sendStartCommand, then the host's NewScan callback.
 * nextScan takes the same path with sendQuickStartCommand and without onRescanClick. A static
 * flag, shared by every instance, follows whether the scan button was last made clickable, and a
 * static helper deletes a directory tree.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;

import java.io.File;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link QuickScanDecisionFragment.OnQuickLiveScanFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link QuickScanDecisionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class QuickScanDecisionFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so the value is shared by all instances in the process; only enableScanButton and
     * setButtonEnable write it.
     */
    private static Boolean canScana = true;
    Constants constants;
    FloatingActionButton newScanButton;
    Button exitButton, reportButton;
    /**
     * Set in onAttach from the same context as mListener.
     */
    QuickManageDisplay mQuickManageDisplayListener;
    private OnQuickLiveScanFragmentInteractionListener mListener;

    public QuickScanDecisionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment QuickScanDecisionFragment.
     */
    public static QuickScanDecisionFragment newInstance(String param1, String param2) {
        QuickScanDecisionFragment fragment = new QuickScanDecisionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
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
    public void onStart() {
        super.onStart();
        // reportButton is assigned in onCreateView, which runs before onStart, so it is set here;
        // the grey is reapplied on every start.
        reportButton.setBackgroundColor(Color.GRAY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quick_scan_decision, container, false);
        constants = new Constants();
        newScanButton = (FloatingActionButton) view.findViewById(R.id.quickscan_decision_newscan);
        exitButton = (Button) view.findViewById(R.id.quickscan_decision_exit);
        reportButton = (Button) view.findViewById(R.id.quickscan_decision_report);

        newScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Results are hidden before the start command is sent and before the host switches
                // to the scan prompt.
                mQuickManageDisplayListener.onRescanClick();
                Constants.sendStartCommand();
                onNewScan();

            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExitScan();
            }
        });

        return view;
    }

    public void nextScan() {
        // Unlike the button path, this sends the quick start command and skips onRescanClick, so
        // shown results are not hidden by this call.
        Constants.sendQuickStartCommand();
        onNewScan();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the scan button becomes clickable again and canScana
        // becomes true.
        enableScanButton(true);
    }

    public void onNewScan() {
        // mListener is null after onDetach, so calls made then are dropped.
        if (mListener != null) {
            mListener.onQuickLiveScanFragmentInteraction_NewScan();
        }
    }

    public void onExitScan() {
        if (mListener != null) {
            mListener.onQuickLiveScanFragmentInteraction_ExitScan();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnQuickLiveScanFragmentInteractionListener) {
            mListener = (OnQuickLiveScanFragmentInteractionListener) context;
            // The host must also implement QuickManageDisplay; this cast is unchecked and throws
            // ClassCastException if it does not.
            mQuickManageDisplayListener = (QuickManageDisplay) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Replaces the reference from onCreateView with the view that has the same id, found
        // through the activity.
        newScanButton = (FloatingActionButton) getActivity().findViewById(R.id.quickscan_decision_newscan);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void enableScanButton(boolean bool_value) {
        // The lookup goes through the activity, so getActivity must be non-null and the fragment's
        // view must be in the activity's hierarchy.
        newScanButton = (FloatingActionButton) getActivity().findViewById(R.id.quickscan_decision_newscan);

        if (bool_value) {
            newScanButton.setClickable(true);
            canScana = true;
        }
        // false makes the button unclickable but leaves its look unchanged.
        if (!bool_value) {
            newScanButton.setClickable(false);
            canScana = false;
        }
    }

    public void setButtonEnable(){
        newScanButton.setClickable(true);
        // Unlike enableScanButton, this also sets a white background and uses the stored reference
        // without a fresh lookup.
        newScanButton.setBackgroundColor(Color.WHITE);
        canScana=true;
    }

    public interface OnQuickLiveScanFragmentInteractionListener{
        void onQuickLiveScanFragmentInteraction_NewScan();
        void onQuickLiveScanFragmentInteraction_ExitScan();
    }

    public interface QuickManageDisplay {
        void onRescanClick();
    }

    /**
     * Deletes files and subdirectories recursively, then the directory itself, and returns the
     * result of that last delete.
     */
    public static boolean deleteDirectory( File directory ){
        if( directory.exists() ){
            File[] files = directory.listFiles();
            // listFiles returns null for a non-directory or on an I/O error. In that case the
            // method returns true without deleting, so an existing plain file passed in is left in
            // place and true comes back.
            if( null == files){
                return ( true );
            }
            for ( File file : files ) {
                if ( file.isDirectory() ) {
                    // Nested results are ignored; if any child fails to delete, the directory
                    // stays non-empty and the final delete returns false.
                    deleteDirectory( file );
                } else {
                    file.delete();
                }
            }
        }
        // A directory that does not exist also reaches this line, and delete returns false for it.
        return ( directory.delete() );
    }

}
