/*
 * Reads the latest Wi-Fi scan results from the WifiManager held by the given WifiConnection
 * whenever a broadcast arrives, then shows and logs the result count and the strongest network's
 * SSID.
 */
package com.seldevo.handheld.treadreader_handheld.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.Settings.Activity.WifiConnection;

import java.util.List;

public class WifiScanReceiver extends BroadcastReceiver {

    private static final String TAG = "WiFiScanReceiver";
    WifiConnection wifiConnection;

    public WifiScanReceiver(WifiConnection wifiConnection) {
        super();
        this.wifiConnection = wifiConnection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ScanResult> results = wifiConnection.wifiManager.getScanResults();
        ScanResult bestSignal = null;
        for (ScanResult result : results) {
            // compareSignalLevel is negative when the first level is weaker, so a result replaces
            // the best only when strictly stronger, and the earliest of equal signals wins.
            if (bestSignal == null
                    || WifiManager.compareSignalLevel(bestSignal.level, result.level) < 0)
                bestSignal = result;
        }

        // With no results this reads "0 networks found. null is the strongest."
        String message = String.format("%s networks found. %s is the strongest.", results.size(),
                bestSignal != null ? bestSignal.SSID : null);
        Toast.makeText(wifiConnection, message, Toast.LENGTH_LONG).show();
        Log.d(TAG, "onReceive() message: " + message);

    }
}
