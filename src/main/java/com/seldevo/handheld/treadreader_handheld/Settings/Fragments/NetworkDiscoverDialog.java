/*
 * Confirmation dialog that asks whether to search the current network for handhelds and reports a
 * "Search" tap to its host activity through NetworkDiscoverListener. The host is captured in
 * onAttach, which runs before onCreateDialog, so the listener is in place when a button can be
 * tapped. "Cancel" only closes the dialog.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether to search the joined network for handhelds; the host activity is told on "Search".
 */
public class NetworkDiscoverDialog extends DialogFragment {

    NetworkDiscoverListener networkDiscoverListener;

    public interface NetworkDiscoverListener {
        public void onDialogPositiveClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // NetworkDiscoverListener, so every host must implement it.
        networkDiscoverListener = (NetworkDiscoverListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Search this network for handhelds?")
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the fragment itself, so the host gets back the dialog that was
                        // confirmed.
                        networkDiscoverListener.onDialogPositiveClick(NetworkDiscoverDialog.this);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
