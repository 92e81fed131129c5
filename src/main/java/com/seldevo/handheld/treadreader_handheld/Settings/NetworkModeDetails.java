/*
 * Holds a serial number, IP address and network SSID, and travels between Android components as a
 * Parcelable that carries only the serial number and IP. A static flag records whether network
 * mode is on for the whole process, not per instance. One constructor also saves the IP to private
 * preferences, so the last one stays available later.
 */
package com.seldevo.handheld.treadreader_handheld.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public class NetworkModeDetails implements Parcelable {
    public static final String IP_PREFERENCES = "ipPreferences";
    public static final String IP_KEY = "ipKey";

    private String ipAddress;
    private String serialNumber;
    private String networkSSID;
    /**
     * Static, so it is shared by every instance and never written to a parcel.
     */
    private static boolean networkModeOn;

    /**
     * Takes the serial number before the IP, unlike the three-string constructor. apply saves the
     * preference asynchronously, leaving the most recent IP readable under IP_KEY.
     */
    public NetworkModeDetails(String serialNumber, String ipAddress, Context context){
        this.serialNumber = serialNumber;
        this.ipAddress = ipAddress;

        // Store a persistent record of the most recently used TreadReader IP address.
        SharedPreferences sharedPreferences = context.getSharedPreferences(IP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(IP_KEY, ipAddress);
        editor.apply();
    }

    public NetworkModeDetails(String ipAddress, String serialNumber, String networkSSID){
        this.ipAddress = ipAddress;
        this.serialNumber = serialNumber;
        this.networkSSID = networkSSID;
    }

    public NetworkModeDetails(){
    }

    public NetworkModeDetails(Parcel parcel){
        // Must match the two entries writeToParcel writes, in the same order: serial number, then
        // IP. networkSSID stays null after unparcelling.
        String [] data = new String[2];

        parcel.readStringArray(data);

        serialNumber = data[0];
        ipAddress = data[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringArray(new String[]{this.serialNumber, this.ipAddress});
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){
        public NetworkModeDetails createFromParcel(Parcel parcel){
            return new NetworkModeDetails(parcel);
        }

        public NetworkModeDetails[] newArray(int size){
            return new NetworkModeDetails[size];
        }
    };

    // Getters and Setters
    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getNetworkSSID() {
        return networkSSID;
    }

    public void setNetworkSSID(String networkSSID) {
        this.networkSSID = networkSSID;
    }

    public static boolean  isNetworkModeOn() {
        return networkModeOn;
    }

    public static void setNetworkModeOn(boolean networkModeOn) {
        NetworkModeDetails.networkModeOn = networkModeOn;
    }
}
