/*
 * Base activity that connects the device to a named Wi-Fi network and reports the outcome to
 * subclasses through four abstract callbacks. InitWifiControl creates the receiver, the
 * WifiManager and a progress dialog once, in static fields shared by every subclass instance.
 * ConnectNetworkName stores the connection flags, calls connectNewWork to enable a configured
 * network and records the returned status. Network-state broadcasts then reach handleEvent, which
 * fills networkInformation and decides between success, failure and a changed network. A delayed
 * task, scheduled during each attempt that gets past the already-connected check, reports failure
 * if the target has not been joined 10 seconds later.
 */
package com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.MainMenu.BaseActivity;
import com.seldevo.handheld.treadreader_handheld.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class WifiControl extends BaseActivity {

    /**
     * Last SSID seen by handleEvent while keepNetworkConnected is set; it is the baseline for
     * spotting a network change.
     */
    private static String Previos_NetworkName = "";

    /**
     * Shared by the static helpers below, so either InitWifiControl or checkWifi must run before
     * any of them.
     */
    public static WifiManager wifi;
    private static BroadcastReceiver mReceiver;
    private static IntentFilter mFilter;
    public static ProgressDialog connectingProgressDialog;
    public static AlertDialog.Builder alertDialogBuilder;
    /**
     * Raw name from the latest connection attempt, read later by the dialog text, the delayed
     * failure check and handleEvent.
     */
    private static String WifiTargetNetwork;
    public static NetworkInformation networkInformation = new NetworkInformation();
    private static boolean keepNetworkConnected;
    /**
     * Written by ConnectNetworkName, handleEvent and the delayed task. A StillProcessing value
     * makes new connection attempts return at once.
     */
    public static NetworkConnectionStatus currentNetworkConnStatus = NetworkConnectionStatus.FailedToConnect;
    static boolean showProgressDlg_MsgBox = true;
    protected TextView batteryStatus;
    protected TextView wifiStatus;

    /**
     * The static mFilter doubles as an initialised flag, so only the first call in the process
     * does any work, and later calls ignore their names.
     */
    public void InitWifiControl(String deviceNetwork, String externNetwork) {
        if (mFilter == null) {
            this.SetWifiDeviceNetwork(deviceNetwork);
            this.SetWifiExternNetwork(externNetwork);
            InitWifiControl();
        }
    }

    public void InitWifiControl() {
        if (mFilter == null) {
            mFilter = new IntentFilter();
            mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
            mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    handleEvent(c, intent);
                }
            };
            // The receiver is registered here and again in onResume, and unregistered in onPause,
            // so it only receives broadcasts between those lifecycle calls.
            registerReceiver(mReceiver, mFilter);
            wifi = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
            // The dialog is bound to whichever activity ran this first and is then reused by all
            // later attempts.
            connectingProgressDialog = new ProgressDialog(this);
        }
    }

    public void SetWifiDeviceNetwork(String name) {
    }

    public void SetWifiExternNetwork(String name) {
    }

    /**
     * Writes the static fields, so the settings apply to every activity built on this class, not
     * just this one.
     */
    public void SetConnectionSettings(boolean keepNetworkConnected, boolean showProgressDlg_MsgBox) {
        this.showProgressDlg_MsgBox = showProgressDlg_MsgBox;
        this.keepNetworkConnected = keepNetworkConnected;
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerReceiver(mReceiver, mFilter);
        super.onResume();
    }

    public boolean isWifiEnabled() {
        return wifi.isWifiEnabled();
    }

    /**
     * When toggle is set, the requested state becomes the opposite of the current one. The return
     * value is the adapter state last read, not a success flag: switching off successfully gives
     * false, and already being in the requested state gives true. If setWifiEnabled refuses, the
     * state from before the call is returned.
     */
    public static boolean TurnWifiOnOff(boolean enabled, boolean toggle) {
        boolean current_state = wifi.isWifiEnabled();
        boolean res = current_state;
        if (toggle) {
            enabled = current_state == false ? true : false;

        }
        if (current_state == enabled)
            return true;
        int countChecker = 0;
        if (wifi.setWifiEnabled(enabled)) {
            // Busy-wait until the adapter reports the requested state or the check limit is reached
            while (true) {
                res = wifi.isWifiEnabled();
                if (res != enabled && countChecker < 10000) {
                    countChecker++;
                } else
                    break;
            }
        }
        return res;
    }

    public void WifiIntent() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Wi-Fi is switched on first if needed. A network that is already connected is reported as
     * AlreadyConnected without showing a dialog. Otherwise the dialog is shown, the 10-second
     * failure check is scheduled, and the first configured entry matching the name is enabled. If
     * the SSID then matches within 4000 polls, the result is StillProcessing, and handleEvent
     * confirms the connection later.
     */
    private NetworkConnectionStatus connectNewWork(final String nwName) {
        if (currentNetworkConnStatus == NetworkConnectionStatus.StillProcessing)
            return currentNetworkConnStatus;
        int countChecker = 0;
        if (wifi.isWifiEnabled() == false)
            if (TurnWifiOnOff(true, false) == false)
                return NetworkConnectionStatus.FailedToConnect;
        // Set before anything else, because the dialog runnable, the delayed task and handleEvent
        // all read the target from this static field.
        WifiTargetNetwork = nwName;
        boolean connectedToNetwork = false;
        NetworkConnectionStatus resStatus = NetworkConnectionStatus.FailedToConnect;
        boolean networkEnabled = false;
        // Any exception thrown in this block is swallowed, which leaves networkEnabled false and
        // returns the last resStatus, normally FailedToConnect.
        try {
            resStatus = CheckConnectedNetwork(nwName, false);
            if (resStatus == NetworkConnectionStatus.AlreadyConnected)
                return resStatus;

            if (showProgressDlg_MsgBox) {
                // Dialog calls must run on the UI thread, and the caller may be on another thread.
                // Errors from showing the dialog are ignored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connectingProgressDialog.setTitle("Connecting to " + WifiTargetNetwork);
                            connectingProgressDialog.setMessage("Connecting to " + WifiTargetNetwork + " ...");
                            connectingProgressDialog.show();
                            connectingProgressDialog.setCanceledOnTouchOutside(false);
                        } catch (Exception ex) {
                        }
                    }
                });
            }
            // Scheduled before the configured-network check, so a name with no configuration still
            // gets the delayed check. By then ConnectNetworkName has stored NotConfiguredNetwork.
            this.timerDelayRemoveDialog(10000);
            int netId = CheckNetworkId(nwName);
            if (netId == -1)
                return NetworkConnectionStatus.NotConfiguredNetwork;
            networkEnabled = wifi.enableNetwork(netId, true);
        } catch (Exception ex) {
        }
        if (networkEnabled) {
            // A busy poll with no sleep; it stops at the first SSID match or after 4000 further
            // checks.
            while (true) {
                connectedToNetwork = CheckMatchingCurrentNetwork(nwName);
                if (connectedToNetwork != false || countChecker >= 4000)
                    break;
                countChecker++;
            }
            if (connectedToNetwork)
                return NetworkConnectionStatus.StillProcessing;
            else
                return resStatus;
        }
        return resStatus;
    }

    /**
     * Compares the quoted name with each configured SSID, ignoring case, and returns the first
     * match's id or -1. For example, lab matches a configuration whose SSID is "\"Lab\"".
     */
    public int CheckNetworkId(String nwName) {
        int networkId = -1;
        List<WifiConfiguration> result = wifi.getConfiguredNetworks();
        String converedNwName = StringUtils.convertToQuotedString(nwName);
        for (WifiConfiguration wc : result) {
            if (converedNwName.equalsIgnoreCase(wc.SSID)) {
                networkId = wc.networkId;
                break;
            }
        }
        return networkId;
    }

    /**
     * All three conditions must hold: a matching SSID, a connected Wi-Fi NetworkInfo, and a
     * supplicant state of COMPLETED. That state string is only filled in by handleEvent, so before
     * the first broadcast the result is FailedToConnect.
     */
    public NetworkConnectionStatus CheckConnectedNetwork(String nwName, boolean showToast) {
        boolean result = CheckMatchingCurrentNetwork(nwName);
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = info.isConnected();
        if (result && connected && networkInformation.NetworkStatus.equals("COMPLETED")) {
            if (showToast)
                Toast.makeText(this, "Already connected network", Toast.LENGTH_SHORT).show();
            return NetworkConnectionStatus.AlreadyConnected;

        } else
            return NetworkConnectionStatus.FailedToConnect;
    }

    /**
     * With no connection info, the literal text null is compared, so only a target named null
     * could match. Both sides are quoted before a case-insensitive compare.
     */
    private boolean CheckMatchingCurrentNetwork(String nwName) {
        String SSID = "null";
        WifiInfo wifiInfo = wifi.getConnectionInfo();

        if (wifiInfo != null)
            SSID = wifiInfo.getSSID();

        String converedNwName = StringUtils.convertToQuotedString(nwName);
        String converedSSID = StringUtils.convertToQuotedString(SSID);
        return converedNwName.equalsIgnoreCase(converedSSID);
    }

    public boolean isAlreadyNetworkConnected(String nwName) {
        NetworkConnectionStatus resStatus = CheckConnectedNetwork(nwName, false);
        return resStatus == NetworkConnectionStatus.AlreadyConnected;
    }


    /**
     * HandleSuccessfulConnection is only called here when the network was already joined. A fresh
     * connection is reported later by handleEvent instead.
     */
    public NetworkConnectionStatus ConnectNetworkName(String name, boolean keepConnected, boolean showProgressDlg, boolean handle_status) {
        this.showProgressDlg_MsgBox = showProgressDlg;
        keepNetworkConnected = keepConnected;
        currentNetworkConnStatus = connectNewWork(name);
        if (handle_status && currentNetworkConnStatus == NetworkConnectionStatus.AlreadyConnected) {
            HandleSuccessfulConnection(name);
        }
        return currentNetworkConnStatus;
    }

    /**
     * Only network-state broadcasts are acted on, even though the filter also lets in scan,
     * supplicant, id and Wi-Fi state actions.
     */
    private void handleEvent(Context context, Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            WifiInfo wifiinfo = wifi.getConnectionInfo();
            // Connection details are copied only when connection info and an SSID exist. Otherwise
            // the fields stay blank and NetworkConnected reads DisConnected.
            boolean nasConfigureInWifiSysUI = wifiinfo != null && (wifiinfo.getSSID() != null);
            boolean isWifioff = wifi.isWifiEnabled();
            networkInformation.ResetStrings();
            networkInformation.isNetworkConnected = info != null && info.isConnected();

            networkInformation.NetworkConnected = nasConfigureInWifiSysUI && networkInformation.isNetworkConnected ? "Connected" : "DisConnected";
            if (nasConfigureInWifiSysUI && info != null) {
                networkInformation.NetworkStatus = wifiinfo.getSupplicantState().toString();
                networkInformation.NetworkSsId = wifiinfo.getSSID();
                networkInformation.Networktype = String.valueOf(info.getTypeName());
                // isWifioff holds the isWifiEnabled() result, so true shows ON.
                networkInformation.NetworkwifiEnabled = isWifioff ? "ON" : "OFF";
                networkInformation.NetworkSERVERIP = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
                networkInformation.NetworkMacAddress = wifiinfo.getMacAddress();
                networkInformation.NetworkFreq = String.valueOf(wifiinfo.getFrequency());
                networkInformation.NetworkLinkSpeed = String.valueOf(wifiinfo.getLinkSpeed());
                ShowStatusResults();
            }

            boolean isConfigureNetwork = currentNetworkConnStatus != NetworkConnectionStatus.NotConfiguredNetwork;
            // If the target was not configured and Wi-Fi is off, Wi-Fi is switched back on.
            if (isConfigureNetwork == false && !isWifioff) {
                HandleWifiPowerOff();
            }
            // These equals checks are exact and case-sensitive, unlike
            // CheckMatchingCurrentNetwork; the SSID is reported quoted, so the target is quoted
            // too. A change is reported when the SSID differs from the last one seen or from the
            // target.
            if (keepNetworkConnected && isConfigureNetwork) {
                String currentConnectedNW = networkInformation.NetworkSsId;

                // On the first event, the baseline is seeded with the current SSID, so only the
                // target comparison can fire. With target Lab and SSID "\"Guest\"",
                // HandleChangedConnection("\"Guest\"", "Lab") is called and the baseline becomes
                // "\"Guest\"".
                if (Previos_NetworkName.equals("")) {
                    Previos_NetworkName = currentConnectedNW;
                }
                if (Previos_NetworkName.equals(currentConnectedNW) == false || currentConnectedNW.equals(StringUtils.convertToQuotedString(WifiTargetNetwork)) == false) {
                    HandleChangedConnection(currentConnectedNW, WifiTargetNetwork);
                    Previos_NetworkName = currentConnectedNW;
                }
            }
            if (nasConfigureInWifiSysUI && networkInformation.isNetworkConnected) {
                if (WifiTargetNetwork != null) {
                    // Success or failure is decided only once the supplicant reports COMPLETED,
                    // which avoids acting on intermediate states during association.
                    if (networkInformation.NetworkStatus.equals("COMPLETED")) {
                        if (wifiinfo != null)
                            networkInformation.NetworkSsId = wifiinfo.getSSID();

                        boolean _showConnectingProgressDialog = (showProgressDlg_MsgBox && connectingProgressDialog.isShowing());
                        if (_showConnectingProgressDialog) {
                            connectingProgressDialog.dismiss();
                        }
                        if (networkInformation.NetworkSsId.equals(StringUtils.convertToQuotedString(WifiTargetNetwork))) {
                            currentNetworkConnStatus = NetworkConnectionStatus.AlreadyConnected;
                            // Here the callback receives the quoted SSID, whereas
                            // ConnectNetworkName passes the name as the caller gave it.
                            HandleSuccessfulConnection(networkInformation.NetworkSsId);

                        } else {
                            // A NotConfiguredNetwork status is kept so that later events and the
                            // delayed task still see the target as unconfigured.
                            if (currentNetworkConnStatus != NetworkConnectionStatus.NotConfiguredNetwork)
                                currentNetworkConnStatus = NetworkConnectionStatus.FailedToConnect;

                            if (_showConnectingProgressDialog) {
                                ShowMessageBox(networkInformation.NetworkSsId, WifiTargetNetwork);
                            }
                            // The failure callback is skipped when Android reports the SSID as
                            // <unknown ssid>.
                            if (networkInformation.NetworkSsId.equals("<unknown ssid>") == false)
                                HandleFailedConnection(WifiTargetNetwork);
                        }
                    }
                }
            }
        }
    }

    /**
     * The runnable goes to a Handler made on the calling thread, so that thread needs a Looper. A
     * NotConfiguredNetwork status is left as it is, and the failure path below then runs unless
     * the current SSID equals the quoted target.
     */
    private void timerDelayRemoveDialog(long time) {
        new Handler().postDelayed(new Runnable() {

            public void run() {
                boolean handled = false;
                boolean connectedStatus = false;
                if (currentNetworkConnStatus != NetworkConnectionStatus.NotConfiguredNetwork) {
                    connectedStatus = isAlreadyNetworkConnected(WifiTargetNetwork);
                    if (connectedStatus == false)
                        currentNetworkConnStatus = NetworkConnectionStatus.FailedToConnect;
                }

                String currentConnectedNW = "";
                WifiInfo wifiinfo = wifi.getConnectionInfo();
                if (wifiinfo != null && wifiinfo.getSSID() != null) {
                    currentConnectedNW = wifiinfo.getSSID();
                }
                // Failure needs both conditions: not AlreadyConnected, and the current SSID not
                // exactly equal to the quoted target. HandleFailedConnection runs even when no dialog was
                // shown.
                if (connectedStatus == false && currentConnectedNW.equals(StringUtils.convertToQuotedString(WifiTargetNetwork)) == false) {
                    handled = (showProgressDlg_MsgBox && connectingProgressDialog.isShowing());
                    if (handled) {
                        connectingProgressDialog.dismiss();
                        ShowMessageBox(currentConnectedNW, WifiTargetNetwork);
                    }
                    HandleFailedConnection(WifiTargetNetwork);
                }
            }
        }, time);
    }

    /**
     * Only handleEvent calls this, when the target is unconfigured and Wi-Fi is off.
     */
    private void HandleWifiPowerOff() {
        if (this.isWifiEnabled() == false) {
            TurnWifiOnOff(true, false);
        }
    }

    /**
     * startScan only requests a scan, so the results read here may come from an earlier scan. An
     * empty result falls back to the saved configurations, and a null result returns null.
     */
    public static List<String> _ShowNetworkScanList() {
        wifi.startScan();
        List<String> noNws = Arrays.asList("");
        List<String> res = null;
        if (wifi.getScanResults() != null) {
            if (wifi.getScanResults().size() > 0) {
                res = _ShowScanList();
                Log.d("Connection", "Networks found");
            } else {
                res = _ShowNetworkConfigs();
                Log.d("Connection", "No networks found");
            }
        }

        return res;
    }

    /**
     * Lets code reach the shared WifiManager before InitWifiControl has run.
     */
    public void checkWifi() {
        if (wifi == null)
            wifi = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
    }

    /**
     * Keeps scan order and repeats. Unlike the configuration list, an SSID seen by several access
     * points appears more than once.
     */
    private static List<String> _ShowScanList() {
        List<ScanResult> results = wifi.getScanResults();
        int size = results.size();
        List<String> listW = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            String s = results.get(i).SSID;
            listW.add(s);
            Log.d("Connection", s);
        }

        return listW;
    }

    /**
     * Drops duplicate SSIDs with a linear contains check. Entries are the stored SSID strings,
     * usually in quotes.
     */
    private static List<String> _ShowNetworkConfigs() {
        List<WifiConfiguration> listWifiWifiConfiguration;
        List<String> listWifiSId = new ArrayList<>();

        listWifiWifiConfiguration = wifi.getConfiguredNetworks();
        if (listWifiWifiConfiguration.size() != 0) {
            //It gets the value from WifiConfiguration
            for (int i = 0; i < listWifiWifiConfiguration.size(); i++) {
                String s = listWifiWifiConfiguration.get(i).SSID;
                if (!listWifiSId.contains(s)) {
                    listWifiSId.add(s);
                }
            }
        }
        return listWifiSId;
    }

    /**
     * A non-null builder marks a dialog as open and is cleared only by the OK button, so at most
     * one failure dialog shows at a time.
     */
    private void ShowMessageBox(String curr_Network, String wifi_targetNetwork) {
        boolean _isAlertDialogShowing = (alertDialogBuilder != null);

        if (_isAlertDialogShowing)
            return;

        String msg = String.format("Wifi connection timed out and failed to connect to the target network.\n(Current Network = %s).\n(Target Network = %s).", curr_Network, wifi_targetNetwork);
        String exMsg = "\nTarget Network is not configured";

        if (currentNetworkConnStatus == NetworkConnectionStatus.NotConfiguredNetwork)
            msg += exMsg;

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Failed to connect");
        alertDialogBuilder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialogBuilder = null;
                        dialog.cancel();

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Called after handleEvent has filled networkInformation.
     */
    public abstract void ShowStatusResults();

    /**
     * Receives either the name passed to ConnectNetworkName or the quoted SSID from handleEvent.
     */
    public abstract void HandleSuccessfulConnection(String data);

    /**
     * Called from handleEvent and from the delayed check, always with the raw target name.
     */
    public abstract void HandleFailedConnection(String targetNetwork);

    /**
     * Receives the quoted current SSID and the raw target name.
     */
    public abstract void HandleChangedConnection(String currentNetwork, String targetNetwork);

    /**
     * The view is looked up lazily and cached. If the current layout lacks it, nothing is shown
     * and the lookup repeats on the next call.
     */
    @Override
    protected void setWifiStatus(String msg) {
        if (wifiStatus == null) {
            wifiStatus = (TextView) findViewById(R.id.wifi_status_txt);
        }
        if (wifiStatus != null) {
            this.wifiStatus.setText(msg);
        }
    }


}
