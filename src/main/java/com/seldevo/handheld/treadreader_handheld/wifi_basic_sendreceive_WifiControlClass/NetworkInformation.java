/*
 * Holds the latest Wi-Fi details as display strings, plus a connected flag. The network-state
 * event handler in the Wi-Fi control activity clears the strings and then refills them.
 */
package com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass;

public class NetworkInformation {
    public String NetworkStatus = "";
    public String NetworkSsId = "";
    public String Networktype = "";
    public String NetworkwifiEnabled = "";
    public String NetworkSERVERIP = "";
    public String NetworkConnected = "";
    public String NetworkMacAddress = "";
    public String NetworkFreq = "";
    public String NetworkLinkSpeed = "";
    public boolean isNetworkConnected = false;

    NetworkInformation() {
    }

    /**
     * Blanks every string field but leaves isNetworkConnected alone, so the caller must set that
     * flag itself, as the event handler does right after this call.
     */
    void ResetStrings() {
        NetworkConnected = "";
        NetworkStatus = "";
        NetworkSsId = "";
        Networktype = "";
        NetworkwifiEnabled = "";
        NetworkSERVERIP = "";
        NetworkMacAddress = "";
        NetworkFreq = "";
        NetworkLinkSpeed = "";
    }
}
