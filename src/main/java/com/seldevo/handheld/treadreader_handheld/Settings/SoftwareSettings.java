package com.seldevo.handheld.treadreader_handheld.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.seldevo.handheld.treadreader_handheld.R;

/**
 * Static connection defaults, plus network settings loaded on demand from the default shared
 * preferences.
 */
public class SoftwareSettings {
    private Context context;
    // Default Station IP Address + Port Number
    public static String deviceIpAddress = "192.168.12.105";
    public static String portNum = "5000";
    // Default Comunication Password
    public static String wifiPassword = "12345678";

    public SoftwareSettings(Context context){
        this.context = context;
    }

    // Network Settings Variables
    public String deviceNetworkWifi;                        // Device Network SSID
    public String externalNetworkWifi;                      // External Network SSID
    public String devicePortNum;
    public static String devicesIpAddress ="192.168.12.105";

    // Method for Reading back all Settings from User Preferences
    public void Read_Settings(){
        try{
            // Get reference for the default shared preferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Network Settings
            deviceNetworkWifi = sharedPreferences.getString(context.getResources().getString(R.string.pref_wifiControl_deviceWifi), "");
            externalNetworkWifi = sharedPreferences.getString(context.getResources().getString(R.string.pref_wifiControl_externalWifi), "");
            // The port falls back to portNum; both SSIDs fall back to an empty string.
            devicePortNum = sharedPreferences.getString(context.getResources().getString(R.string.pref_deviceConnection_portNumber), portNum);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
