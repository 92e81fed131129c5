/*
 * Background task that waits one second, then drops the handheld's Wi-Fi through the manager
 * singleton.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.os.AsyncTask;

class WifiDisconnectTask extends AsyncTask<Void, Void, Boolean> {
    public WifiDisconnectTask() { }

    @Override
    protected Boolean doInBackground(Void... parameters) {
        try {
            Thread.sleep(1000);

            WifiDirectModeManager manager = WifiDirectModeManager.get();

            return manager.disconnectFromTreadreaderWifi();
        } catch (Exception exc) {
            // Any exception, including an interruption or a manager not yet created, yields false;
            // onPostExecute ignores the result either way.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }
}
