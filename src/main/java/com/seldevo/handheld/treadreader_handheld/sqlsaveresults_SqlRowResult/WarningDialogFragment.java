/*
 * Confirmation dialog for deleting scan results that reports a "Delete" tap to its host activity
 * through WarningDialogListener; "Cancel" only dismisses it. It extends the framework
 * android.app.DialogFragment, so it is shown through the activity's framework fragment manager.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user to confirm deleting the scan results. The host activity is told on "Delete".
 */
public class WarningDialogFragment extends DialogFragment {

    WarningDialogListener warningDialogListener;

    public interface WarningDialogListener {
        void onDialogDeleteClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // WarningDialogListener, so every host must implement it.
        warningDialogListener = (WarningDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("Delete the scan results? This cannot be undone.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the fragment itself back to the host along with the delete
                        // request.
                        warningDialogListener.onDialogDeleteClick(WarningDialogFragment.this);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
