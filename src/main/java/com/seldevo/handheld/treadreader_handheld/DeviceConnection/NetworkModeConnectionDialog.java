/*
 * Dialog that asks for a line of text in the dialog_license_plate layout and hands it on as the
 * Wi-Fi network password. On "Done" the typed text is saved in a static field and in
 * SettingsWifiNetworkActivity.networkPassword, then the host activity is notified through
 * NetworkDialogListener. "Cancel" just cancels the dialog. The host must implement the listener,
 * which onAttach enforces, and the soft keyboard is forced visible so typing can start at once.
 */
package com.seldevo.handheld.treadreader_handheld.DeviceConnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.SettingsWifiNetworkActivity;

public class NetworkModeConnectionDialog extends DialogFragment
{
    EditText licensePlateEt;
    /**
     * Static, so the last entered value is shared across all instances and outlives the dialog.
     */
    static String licensePlateTxt;

    NetworkDialogListener licensePlateListener;

    public interface NetworkDialogListener
    {
        public void onDialogPositiveClick(DialogFragment dialog);
    }

    //Ensure that a commnicating activity has implemented the neccesarry methods
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Attaching to an activity that lacks NetworkDialogListener fails here with a
            // ClassCastException naming that activity.
            licensePlateListener = (NetworkDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement dialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view =
                getActivity().getLayoutInflater().inflate(R.layout.dialog_license_plate, null);

        builder.setView(view);
        licensePlateEt = (EditText) view.findViewById(R.id.license_plate_et);
        licensePlateEt.setFocusableInTouchMode(true);
        licensePlateEt.setFocusable(true);
        licensePlateEt.requestFocus();

        builder.setPositiveButton("Done", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The view is looked up again at click time, so the text is read from the dialog's
                // current field.
                licensePlateEt =
                        (EditText) view.findViewById(R.id.license_plate_et);
                licensePlateTxt = licensePlateEt.getText().toString();

                // The password is set before the listener runs, so the host can read it inside
                // onDialogPositiveClick.
                SettingsWifiNetworkActivity.networkPassword = licensePlateTxt;

                if (licensePlateListener != null)
                    licensePlateListener.onDialogPositiveClick(NetworkModeConnectionDialog.this);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                getDialog().cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Done after the dialog exists, because getDialog() has a window only at this point; the
        // keyboard then opens with the field focused.
        getDialog().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
