/*
 * Collects a free-text comment for whichever tyre position LiveScanActivity reports as current,
 * and hands it back to the fragment that opened it. onCreate binds the target fragment as the
 * listener, so that fragment must be set before the dialog is created. onCreateDialog fills the
 * text box from the static comment fields on LiveScanDecisionFragment and forces the soft keyboard
 * open. OK writes the text back to the matching field and then calls the listener. Both buttons
 * hide the keyboard before the dialog closes.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.seldevo.handheld.treadreader_handheld.R;

public class DialogComments extends DialogFragment
{
  /* The fragment that targets this dialog
     must implement this interface */
    public interface DialogCommentsListener {
        /**
         * Called from the OK handler only after the comment has been stored, so the receiver can
         * read the updated static field.
         */
        public void onDialogPositiveClick(DialogFragment dialog);
    }

    //Use this instance of the interface to deliver action events
    DialogCommentsListener mListener;

    /**
     * Assigned in onCreateDialog and read later by both button handlers, which also use it for the
     * window token that hides the keyboard.
     */
    EditText commentEt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A target fragment that lacks the interface fails here, when the dialog is created,
        // rather than later when OK is pressed.
        try
        {
            // Instantiate the DialogCommentsListener so we can send events to the target fragment
            mListener = (DialogCommentsListener) getTargetFragment();

        }

        catch (ClassCastException e)
        {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String dataDir = getActivity().getApplicationInfo().dataDir;
        //**Create layout to use to create the dialog**
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_comments, null);
        builder.setView(dialogView);
                
        // This single text box serves every tyre position; only the prefill and the field it is
        // saved to change with the location.
        commentEt = (EditText) dialogView.findViewById(R.id.front_left_comment);

        Log.d("Decision", LiveScanActivity.getCurrentTyreLoc());
        // Each location is matched in both its spaced and unspaced spelling, and the box is
        // prefilled with the comment already held for that tyre.
        if(LiveScanActivity.getCurrentTyreLoc().equals("FrontLeft") || LiveScanActivity.getCurrentTyreLoc().equals("Front Left")
        && LiveScanDecisionFragment.frontLeftComment != null)
        {
            commentEt.setText(LiveScanDecisionFragment.frontLeftComment);
        }

        if(LiveScanActivity.getCurrentTyreLoc().equals("RearLeft") || LiveScanActivity.getCurrentTyreLoc().equals("Rear Left")
        && LiveScanDecisionFragment.rearLeftComment != null)
        {
            commentEt.setText(LiveScanDecisionFragment.rearLeftComment);
        }

        if(LiveScanActivity.getCurrentTyreLoc().equals("FrontRight") || LiveScanActivity.getCurrentTyreLoc().equals("Front Right")
        && LiveScanDecisionFragment.frontRightComment != null)
        {
            commentEt.setText(LiveScanDecisionFragment.frontRightComment);
        }

        if(LiveScanActivity.getCurrentTyreLoc().equals("RearRight") || LiveScanActivity.getCurrentTyreLoc().equals("Rear Right")
        && LiveScanDecisionFragment.rearRightComment != null)
        {
            commentEt.setText(LiveScanDecisionFragment.rearRightComment);
        }

        // The box takes focus and the keyboard is forced open so typing can start at once;
        // SHOW_FORCED keeps it up until it is hidden explicitly below.
        commentEt.setFocusable(true);
        commentEt.setFocusableInTouchMode(true);
        commentEt.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        builder.setTitle("Enter Additional Tyre Comments");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                //when OK button is pressed, store the comment for the current tyre location
                switch (LiveScanActivity.getCurrentTyreLoc()){
                    case "FrontLeft":
                      LiveScanDecisionFragment.frontLeftComment = commentEt.getText().toString();
                      Log.d("LiveScan", "Front Left Comment: " + LiveScanDecisionFragment.frontLeftComment);
                        break;
                    case "Front Left":
                        LiveScanDecisionFragment.frontLeftComment = commentEt.getText().toString();
                        Log.d("LiveScan", "Front Left Comment: " + LiveScanDecisionFragment.frontLeftComment);
                        break;
                    case "FrontRight":
                          LiveScanDecisionFragment.frontRightComment = commentEt.getText().toString();
                        break;
                    case "Front Right":
                        LiveScanDecisionFragment.frontRightComment = commentEt.getText().toString();
                        break;
                    case "RearLeft":
                        LiveScanDecisionFragment.rearLeftComment = commentEt.getText().toString();
                        break;
                    case "Rear Left":
                        LiveScanDecisionFragment.rearLeftComment = commentEt.getText().toString();
                        break;
                    case "RearRight":
                          LiveScanDecisionFragment.rearRightComment = commentEt.getText().toString();
                        break;
                    case "Rear Right":
                          LiveScanDecisionFragment.rearRightComment = commentEt.getText().toString();
                        break;
                    default:
                        break;
                }

                // The keyboard was forced open, so it is closed here with the text box's window
                // token before the dialog goes away.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = commentEt;
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);

                // Called last so the listener sees the stored comment.
                mListener.onDialogPositiveClick(DialogComments.this);
            }
        })
        // Set the action buttons
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = commentEt;
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);

                // Cancel stores nothing, so the previously saved comment for this tyre stays as it
                // was.
                DialogComments.this.getDialog().cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
