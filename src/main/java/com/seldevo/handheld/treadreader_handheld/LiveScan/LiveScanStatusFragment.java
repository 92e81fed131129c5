/*
 * Shows one line of scan status and a progress bar that callers can change at any time, even
 * before the view exists. setStatus, ShowProgress and HideProgress each record the wanted state in
 * a field and touch a widget only when it has been inflated. onCreateView then replays the
 * recorded state onto the new widgets. The starting text comes from the arguments packed by
 * newInstance, unless setStatus ran first.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;

/**
 * Status line shown over the scan, with a progress indicator while the scanner processes and
 * transfers data. Activities that contain this fragment implement
 * {@link LiveScanStatusFragment.OnFragmentInteractionListener2}.
 */
public class LiveScanStatusFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public TextView _statusTxtView;
    private ProgressBar progressBar;
    /**
     * Kept so that calls made before the view exists are shown once it is created.
     */
    private String status;
    /**
     * The wanted visibility of the bar, replayed by onCreateView; it defaults to false, so a new
     * view starts with the bar gone.
     */
    private boolean showProgress;

    public LiveScanStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Packs both values into the arguments Bundle, which the framework keeps when it recreates the
     * fragment; onCreate reads the status back from it.
     */
    public static LiveScanStatusFragment newInstance(String reg, String status) {
        LiveScanStatusFragment fragment = new LiveScanStatusFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, reg);
        args.putString(ARG_PARAM2, status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check lets a setStatus call made before onCreate win over the argument, so
        // newInstance(reg, "Ready") followed by setStatus("Scanning") shows "Scanning".
        if (getArguments() != null && status == null) {
            status = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_scan_status, container, false);
        _statusTxtView = (TextView) view.findViewById(R.id.livescan_status_txt);
        progressBar = (ProgressBar) view.findViewById(R.id.livescan_status_progress);
        // Replays the state recorded while there was no view, so a ShowProgress call made before
        // inflation still shows the bar.
        setStatus(status);
        if (showProgress) {
            ShowProgress();
        } else {
            HideProgress();
        }
        return view;
    }

    public void setStatus(String status) {
        this.status = status;
        if (_statusTxtView != null) {
            _statusTxtView.setText(status);
        }
    }

    public void ShowProgress() {
        showProgress = true;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void HideProgress() {
        showProgress = false;
        if (progressBar != null) {
            // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
            progressBar.setVisibility(View.GONE);
        }
    }

    public interface OnFragmentInteractionListener2 {
        void onFragmentInteraction2(Uri uri);
    }
}
