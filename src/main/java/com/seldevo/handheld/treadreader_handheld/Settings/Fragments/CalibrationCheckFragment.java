/*
 * Shows the date of the last device field check and lets the user run a new check. When the view
 * is created, LoadLastDate reads the stored check timestamp from the static MainMenuActivity.sys
 * off the UI thread and formats it. The button runs CalibrationCheckTask, which blocks input with
 * a progress dialog while sys.FieldCheck runs and then shows its outcome. A check only starts once
 * Constants reports that the start command has been sent.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;

public class CalibrationCheckFragment extends Fragment {

    Button calibCheckBtn;
    TextView outcomeTxtView;
    TextView previousCheckDateTxtView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calibration_check, container, false);

        outcomeTxtView = (TextView) view.findViewById(R.id.textView_app_outcome);
        calibCheckBtn = (Button) view.findViewById(R.id.calibration_check_btn);

        calibCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a prior scan the check is refused and only a toast is shown; no task
                // starts.
                if (!Constants.getSendStartCommand()) {
                    Toast.makeText(getContext(), "Must perform scan before device can be checked \n app and handheld will need to be restarted after check", Toast.LENGTH_LONG).show();
                } else {
                    new CalibrationCheckTask().execute();
                }
            }
        });

        previousCheckDateTxtView = (TextView) view.findViewById(R.id.previous_check_txt);

        // The last-check date is reloaded each time the view is created.
        new LoadLastDate().execute();

        return view;
    }

    private class LoadLastDate extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background read, so the label shows a loading text
            // until onPostExecute replaces it.
            previousCheckDateTxtView.setText(getResources().getString(R.string.loading));

        }

        @Override
        protected String doInBackground(Void... params) {

            // Reads from the device object held statically by MainMenuActivity, on the task's
            // background thread.
            String date = MainMenuActivity.sys.FieldCheckTS();
            Log.d("CalibrationCheck", date);

            return date;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Inserts slashes after the second and fourth characters. For example, "010220"
            // becomes "01/0220", then "01/02/20". A string shorter than four characters makes one
            // of the inserts throw, and the catch shows "Not Tested" instead.
            try{
                String value = s;
                StringBuilder stringBuilder = new StringBuilder(value);
                stringBuilder = stringBuilder.insert(2, "/");
                value = stringBuilder.toString();
                StringBuilder stringBuilder2 = new StringBuilder(value);
                stringBuilder2 = stringBuilder2.insert(5, "/");
                value = stringBuilder2.toString();

                previousCheckDateTxtView.setText(value);
            }catch(Exception e){
                e.printStackTrace();
                previousCheckDateTxtView.setText("Not Tested");
            }
        }
    }

    public class CalibrationCheckTask extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.calibration_instruction));
            dialog.show();
            dialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... params) {

            // Runs the device field check on the background thread; the returned string is shown
            // as the outcome.
            String enumVal = MainMenuActivity.sys.FieldCheck();

            Log.d("FieldCheck ", enumVal + " test");

            return enumVal;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            String outcome = s;
            // Any result containing "Failed" is cut down to just "Failed"; other results are shown
            // exactly as returned.
            if(s.contains("Failed")){
                outcome = "Failed";
            }
            outcomeTxtView.setText(outcome);

        }
    }
}
