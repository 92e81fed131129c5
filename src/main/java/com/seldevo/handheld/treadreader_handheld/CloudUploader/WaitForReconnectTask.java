/*
 * Background poll that waits for internet access and reports the outcome through a
 * WaitForReconnectCallback. doInBackground tries up to 60 times. Each attempt needs both
 * WifiDirectModeManager's connection check and a TCP connect from isOnline to succeed, with a
 * one-second sleep after each failure. AsyncTask runs onPostExecute on the main thread, which
 * passes the Boolean result to the callback.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class WaitForReconnectTask extends AsyncTask<Void, Void, Boolean> {
    /** generalPreferences keys that move the probe from Google DNS, e.g. to a port on this machine. */
    static final String PROBE_HOST_KEY = "reconnectProbeHostKey";
    static final String PROBE_PORT_KEY = "reconnectProbePortKey";
    private WaitForReconnectCallback callback;

    public WaitForReconnectTask(WaitForReconnectCallback sCallback) {
        callback = sCallback;
    }

    public boolean isOnline() {
        SVLogger.d("WaitForReconnectTask#isOnline", "Pinging Google DNS.");
        try {
            Socket socket = new Socket();
            SharedPreferences sp = WifiDirectModeManager.get().getApp().getSharedPreferences("generalPreferences", Context.MODE_PRIVATE);
            SocketAddress socketAddress = new InetSocketAddress(sp.getString(PROBE_HOST_KEY, "8.8.8.8"), sp.getInt(PROBE_PORT_KEY, 53));
            int timeoutMs = 2000;
            socket.connect(socketAddress, timeoutMs);
            socket.close();
            SVLogger.d("WaitForReconnectTask#isOnline", "Reached Google DNS!");
            return true;
        } catch (Exception err) {
            SVLogger.e("WaitForReconnectTask#isOnline", "Failed to ping Google DNS.", err);
            err.printStackTrace();
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int attempts = 0;
        int maxAttemptsBeforeFail = 60;

        // isOnline runs even when the first check fails. Each failed pass therefore costs one
        // second of sleep plus up to two seconds of connect timeout, so giving up takes roughly
        // one to three minutes.
        while(attempts < maxAttemptsBeforeFail) {
            boolean okay = WifiDirectModeManager.get().isConnectedAndNotInDirectMode();
            boolean pingOkay = isOnline();

            SVLogger.d("WaitForReconnectTask#doInBackground", String.format("Have we reconnected to the Internet? okay = %s, pingOkay = %s", okay, pingOkay));
            if(okay && pingOkay) {
                SVLogger.d("WaitForReconnectTask#doInBackground", "Reconnected to the Internet.");
                return true;
            }
            else {
                attempts += 1;
                SVLogger.d("WaitForReconnectTask#doInBackground", "Have not yet reconnected to the Internet. Waiting 1 second to try again.");
                SystemClock.sleep(1000);
            }
        }

        SVLogger.w("WaitForReconnectTask#doInBackground", "Failed to reconnect to the Internet!");
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        callback.done(aBoolean);
    }
}
