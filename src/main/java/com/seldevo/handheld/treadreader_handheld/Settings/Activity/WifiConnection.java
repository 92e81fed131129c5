/*
 * Activity that holds a WifiManager, a BroadcastReceiver subclass, a RecyclerView and its
 * WifiListAdapter for a list of Wi-Fi networks. onCreate only runs the superclass setup.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.seldevo.handheld.treadreader_handheld.DeviceConnection.WifiListAdapter;

/**
 * Screen for listing nearby Wi-Fi networks.
 */
public class WifiConnection extends AppCompatActivity
{

    WifiListAdapter wifiListAdapter;
    RecyclerView wifiListDetails;
    /**
     * scanWifiList calls into this field, so it must be assigned before that call.
     */
    public WifiManager wifiManager;
    private WifiReceiver wifiReceiver;
    private Button btnRefresh;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    private void scanWifiList()
    {
        // Results aren't returned here; the system announces them by broadcast when the scan ends.
        wifiManager.startScan();
    }

    /**
     * Registered receivers get their callback on the main thread, so onReceive should do only
     * quick work.
     */
    class WifiReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {}
    }


    private void setWifiListAdapter()
    {}
}
