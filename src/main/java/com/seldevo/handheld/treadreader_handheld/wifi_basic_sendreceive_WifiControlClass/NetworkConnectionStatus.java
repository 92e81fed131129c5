/*
 * Lists the outcomes a Wi-Fi connection attempt can report.
 */
package com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass;

public enum NetworkConnectionStatus {
    FailedToConnect,
    NotConfiguredNetwork,
    AlreadyConnected,
    StillProcessing
}
