/*
 * Shows version details for the app and for a connected handheld, and uploads a bundled firmware
 * file to that handheld. onCreateView takes a partial wake lock that is held until onPause, starts
 * LoadFirmware to fill five firmware fields from MainMenuActivity.sys, and wires the update button
 * to a new FirmwareUpdate task. FirmwareUpdate checks the handheld battery and copies the firmware
 * asset into app storage if it is not already there. It then starts the upload on its own thread
 * and polls sys.FwUpdPercent every 3 s, showing progress in a dialog that cannot be cancelled. It
 * reports the result in a toast and restarts through AppApplication.doRestart on success.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.BuildConfig;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.chromium.base.ThreadUtils;

public class SystemInfoFragment extends Fragment {

    Button firmwareUpdate;

    TextView firmwareNoTxt;
    TextView appNoTxt;
    TextView latestFirmwareTxt;
    TextView nxpFirmwareTxt;
    TextView fpgaFirmwareTxt;
    TextView wifiFirmwareTxt;
    TextView wifiHwFirmwareTxt;


    private PowerManager.WakeLock wakeLock;
    /**
     * Serves as the asset name and as the name of the copy kept in getFilesDir(). With ".bin"
     * stripped, it is shown as the latest firmware version.
     */
    private static final String fwVersion = "1100050.2.77.bin";
    private String firmwareNo = "Not Connected";
    /**
     * Read from the build configuration once, when the class loads.
     */
    private static String versionName = BuildConfig.VERSION_NAME;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_system_info, container, false);

        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off. A new lock is
        // taken on each onCreateView and released in onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.acquire();

        firmwareNoTxt = (TextView) rootView.findViewById(R.id.textView_firmware_no);
        appNoTxt = (TextView) rootView.findViewById(R.id.textView_app_version);
        TextView apiNoTxt = (TextView) rootView.findViewById(R.id.textView_api_no);
        TextView deviceSecureTxt = (TextView) rootView.findViewById(R.id.textView_device_secure);
        TextView domTxt = (TextView) rootView.findViewById(R.id.textView_dom);
        TextView dolfcTxt = (TextView) rootView.findViewById(R.id.textView_dolfc);
        TextView noScansTxt = (TextView) rootView.findViewById(R.id.textView_no_scans);
        TextView noScansLastCalibTxt = (TextView) rootView.findViewById(R.id.textView_no_scans_last_calib);
        latestFirmwareTxt = (TextView) rootView.findViewById(R.id.textView_latest_firmware);

        nxpFirmwareTxt = (TextView) rootView.findViewById(R.id.textView_nxpfirmware_no);
        fpgaFirmwareTxt = (TextView) rootView.findViewById(R.id.textView_fpgafirmware_no);
        wifiFirmwareTxt = (TextView) rootView.findViewById(R.id.textView_wififirmware_no);
        wifiHwFirmwareTxt = (TextView) rootView.findViewById(R.id.textView_wifihwfirmware_no);

        firmwareUpdate = (Button) rootView.findViewById(R.id.btn_firmware_update);

        // Runs off the UI thread. Its onPreExecute first puts the loading text into all five
        // firmware fields.
        new LoadFirmware().execute();
        setAppNoTxt();

        firmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              new FirmwareUpdate().execute();
            }
        });

        // For example, "1100050.2.77.bin" is shown as "1100050.2.77".
        latestFirmwareTxt.setText(fwVersion.replace(".bin", ""));

        return rootView;
    }

    private void setAppNoTxt() {

        appNoTxt.setText(versionName);

    }


    @Override
    public void onPause() {
        super.onPause();
        // WakeLock.release throws a RuntimeException when the lock is no longer held. That
        // exception is logged here rather than propagated.
        try {
            wakeLock.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "0" when sys is null or IsChannelConnected() is not 1. Otherwise it returns whatever
     * the "Battery" handshake command answers. FirmwareUpdate parses the result as an int.
     */
    protected String getBatteryLevel() {

        String level = "0";
        //Ask the connected handheld for its battery level
        if (MainMenuActivity.sys != null) {

            if (MainMenuActivity.sys.IsChannelConnected() == 1) {
                level = MainMenuActivity.sys.SendCommand_HandShake2("Battery", 0);
                Log.d("BatteryLevel:", level);
            }
        }

        return level;

    }

    class LoadFirmware extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null when the channel is not connected or Version_Sensor throws
         * IndexOutOfBoundsException. onPostExecute then catches the resulting
         * NullPointerException, and the fields keep showing the loading text.
         */
        Map<String, String> firmwareVersions;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            firmwareNoTxt.setText(getResources().getString(R.string.loading));
            nxpFirmwareTxt.setText(getResources().getString(R.string.loading));
            fpgaFirmwareTxt.setText(getResources().getString(R.string.loading));
            wifiFirmwareTxt.setText(getResources().getString(R.string.loading));
            wifiHwFirmwareTxt.setText(getResources().getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if (MainMenuActivity.sys.IsChannelConnected() == 1) {

                try {
                    firmwareVersions = MainMenuActivity.sys.Version_Sensor();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // Each field is looked up by its map key, and a key that is absent yields null.
                String firmware_no = firmwareVersions.get("fw_version_id");
                String nxp_firmware_no = firmwareVersions.get("nxp_version_id");
                String fpga_firmware_no = firmwareVersions.get("fpga_version_id");
                String wifi_firmware_no = firmwareVersions.get("wifi_fw_version_id");
                String wifi_hw_firmware_no = firmwareVersions.get("wifi_hw_version_id");

                firmwareNoTxt.setText(firmware_no);
                nxpFirmwareTxt.setText(nxp_firmware_no);
                fpgaFirmwareTxt.setText(fpga_firmware_no);
                wifiFirmwareTxt.setText(wifi_firmware_no);
                wifiHwFirmwareTxt.setText(wifi_hw_firmware_no);


            } catch (NullPointerException e) {

                e.printStackTrace();
            }
        }
    }


    /**
     * doInBackground returns "Fail" when the battery is too low, "Firmware update failed" when
     * progress reports -1, or "Success". onPostExecute turns each of these into a toast. The
     * constructor builds the dialog from getActivity(), so the task must be created while the
     * fragment is attached.
     */
    class FirmwareUpdate extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;
        private Timer timer;

        public FirmwareUpdate() {
            progressDialog = new ProgressDialog(getActivity());
        }

        public void updateProgressDialog(String string) {
            progressDialog.setMessage(string);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.progress_update));
            progressDialog.show();
            // The dialog cannot be cancelled, so the back key cannot dismiss it during the upload.
            progressDialog.setCancelable(false);


        }

        @Override
        protected String doInBackground(String... strings) {

            // For example, "42" gives 42, which is below 50, so the method returns "Fail". A
            // disconnected handheld reports "0" and is rejected the same way.
            int batteryLevel = Integer.parseInt(getBatteryLevel());

            if(batteryLevel < 50){
                // onPostExecute shows "Fail" as the charge-above-50% message.
                return "Fail";
            }

            File file = new File(getActivity().getFilesDir(), fwVersion);
            final String firmwarePath = file.getAbsolutePath();
            // The asset is copied only when no copy exists yet; later runs reuse the stored file.
            // The size comes from available(), and the bytes are read in a single call.
            if (!file.exists()) {

                try {
                    InputStream is = getActivity().getAssets().open(fwVersion);
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();

                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(buffer);
                    fos.close();
                } catch (Exception e) {
                    // Any I/O failure is rethrown as an unchecked exception out of doInBackground.
                    throw new RuntimeException(e);
                }
            }

            Log.d("firmware", firmwarePath);
            // FWUpd runs on its own thread so this background thread stays free to poll progress.
            // FWUpd exceptions are only logged, so a failure shows up only through FwUpdPercent
            // returning -1.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        MainMenuActivity.sys.FWUpd(firmwarePath);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Poll the upload progress until it fails (-1) or reaches 100%
            do {

                // Calls the private no-argument publishProgress below, not AsyncTask's varargs
                // version. The dialog message is therefore refreshed before the first progress
                // check and after each 3 s wait.
                publishProgress();

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } while (MainMenuActivity.sys.FwUpdPercent() != -1 && MainMenuActivity.sys.FwUpdPercent() < 100);
            // Percent is read again after the loop, because the loop stops both on -1 and on
            // values of 100 or more. Only -1 is treated as a failure. For example, 40 keeps
            // polling, 100 moves on to the wait, and -1 returns the failure text.
            if (MainMenuActivity.sys.FwUpdPercent() == -1) return "Firmware update failed";
            // Once the upload completes, a fixed 25 s wait keeps the dialog up before returning
            // "Success" and restarting.
            updateProgress("Writing firmware update, please wait. The app will restart once the update is complete");
            try {
                Thread.sleep(25000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            return "Success";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Does nothing unless startTimer has set a timer.
            cancelTimer();
            progressDialog.dismiss();
            // Only the exact strings "Success" and "Fail" get their own messages. Any other
            // result, such as the upload-failure text, is shown as it is.
            if(s.equals("Success")){
                Toast.makeText(getActivity().getApplicationContext(), "Firmware successfully updated", Toast.LENGTH_LONG).show();
                AppApplication.doRestart(getActivity(), "Restarting handheld and app");
            }else if(s.equals("Fail")){
                Toast.makeText(getActivity().getApplicationContext(), "Please charge handheld above 50% before attempting to update", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            Log.d("FIRMWARE", "UPDATEPROGRESS");

            // onProgressUpdate is reached through the private publishProgress on the background
            // thread, so the dialog change is posted to the UI thread.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage("Firmware upload - " + Integer.toString(MainMenuActivity.sys.FwUpdPercent()) + "%");
                }
            });
        }

        private void publishProgress() {
            // Calls onProgressUpdate directly on the calling thread, without going through
            // AsyncTask's progress delivery.
            onProgressUpdate();
        }

        private void startTimer(int bootTime) {
            timer = new Timer();
            UpdateTimerTask updateTimerTask = new UpdateTimerTask();
            timer.schedule(updateTimerTask, bootTime);
        }

        private void cancelTimer() {
            // Clears the field after cancelling, so a repeated call does nothing.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }


        private class UpdateTimerTask extends TimerTask {
            @Override
            public void run() {
            }
        }

        private void updateProgress(final String msg) {
            // Called from doInBackground, so the dialog update is posted to the UI thread.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(msg);
                }
            });
        }

    }
}
