/*
 * Singleton that detects whether the phone is joined to a handheld's own Wi-Fi ("direct mode"),
 * leaves that network and then returns the user to the app with scans uploaded.
 * disconnectAndUploadScans drives the flow: if the SSID matches, sendShutdownAndDisconnect sends
 * the handheld a shutdown command and starts WifiDisconnectTask, which later calls
 * disconnectFromTreadreaderWifi through get(). A WaitForReconnectTask then reports whether the
 * Internet is reachable, and its callback uploads scans and opens the next screen. isConnected and
 * isInDirectMode are also public checks, combined in isConnectedAndNotInDirectMode.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.Login.LoginActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;

class WifiDirectModeManager {
    /**
     * Guards disconnectAndUploadScans against overlapping runs: it is set before any work starts
     * and cleared only inside the reconnect callback, so a second call while a reconnect wait is
     * pending does nothing.
     */
    private boolean disconnecting = false;

    /**
     * Matched as a substring of the current SSID, so any network whose name contains it counts as
     * direct mode, whether or not the reported SSID is wrapped in quotes.
     */
    private final String TREAD_READER_SSID = "Treadreader";

    // region Singleton implementation

    private Context _context;

    private static WifiDirectModeManager _instance;

    /**
     * The context is used only on the very first call; later calls return the existing instance
     * and ignore their argument.
     */
    public static WifiDirectModeManager get(Context context) {
        if (_instance == null) {
            _instance = new WifiDirectModeManager(context);
        }

        return WifiDirectModeManager.get();
    }

    /**
     * Returns null until get(Context) has run once; WifiDisconnectTask reaches the manager only
     * through this accessor.
     */
    public static WifiDirectModeManager get() {
        return _instance;
    }

    private WifiDirectModeManager(Context context) {
        _context = context;
    }

    // endregion

    public void disconnectAndUploadScans(final Context activity) {
        if (!disconnecting) {
            SVLogger.d("WifiDirectModeManager#disconnectAndUploadScans", "Attempting to disconnect.");
            disconnecting = true;

            boolean inDirectMode = isInDirectMode();

            SVLogger.d("WifiDirectModeManager#disconnectAndUploadScans",
                    String.format("Are we in direct mode? %s",
                                  inDirectMode ? "Yes" : "No"));

            if (inDirectMode) {
                sendShutdownAndDisconnect();
            }

            // The reconnect wait starts whether or not a handheld was found, so the
            // upload-and-navigate path runs in both cases; the callback's Boolean is treated as
            // whether the Internet is reachable again.
            WaitForReconnectTask task =
                new WaitForReconnectTask(new WaitForReconnectCallback() {
                    @Override
                    public void done(Boolean result) {
                        // Cleared first, so a later call can start a new attempt even if a step
                        // below throws.
                        disconnecting = false;

                        Context app = getApp();

                        SVLogger.d("WifiDirectModeManager#disconnectAndUploadScans",
                                String.format("Does the app believe it is connected to the Internet? %s.",
                                result ? "Yes" : "No"));

                        // Failure only shows a warning and navigation below still happens; on
                        // success, scans are uploaded only when CloudUploader reports a login.
                        if (!result) {
                            Toast.makeText(
                                    app,
                                    String.format(
                                            "Could not reconnect to the Internet! Please check your network connection and then upload scans manually."),
                                    Toast.LENGTH_SHORT).show();
                        } else if (CloudUploader.isLoggedIn) {
                            Toast.makeText(app,
                                    String.format("Reconnected to the Internet. Uploading scans."),
                                    Toast.LENGTH_SHORT)
                                    .show();

                            SVLogger.d("WifiDirectModeManager#disconnectAndUploadScans", "Uploading scans to TreadManager now.");

                            CloudUploader.get().uploadScans();
                        }

                        // Logged-in users go to the main menu and others to login; the activity
                        // passed in, not the application context, starts it.
                        Class nextActivityClass =
                                CloudUploader.isLoggedIn
                                ? MainMenuActivity.class
                                : LoginActivity.class;

                        Intent intent = new Intent(activity, nextActivityClass);

                        SVLogger.d("WifiDirectModeManager#disconnectAndUploadScans", "Starting next activity.");

                        activity.startActivity(intent);

                    }
                });

            task.execute();
        }
    }

    /**
     * All three must hold: the active NetworkInfo reports connected, and the active network's
     * capabilities include both INTERNET and VALIDATED. For example connected=true,
     * hasInternet=true, isValidated=false gives false.
     */
    public boolean isConnected() {
        ConnectivityManager connManager = getConnManager();

        NetworkInfo info = connManager.getActiveNetworkInfo();
        Network network = connManager.getActiveNetwork();

        // A missing active network, missing NetworkInfo or missing capabilities all fall through
        // to false.
        if (info != null && network != null) {
            boolean connected = info.isConnected();

            NetworkCapabilities capabilities = connManager.getNetworkCapabilities(network);

            if (capabilities != null) {
                boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                boolean isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                boolean result = connected && hasInternet && isValidated;

                SVLogger.d("WifiDirectModeManager#isConnected",
                        String.format("Am I connected to a network with a validated Internet capability? %s",
                                result ? "Yes." : "No."));

                return result;
            }
        }

        SVLogger.d("WifiDirectModeManager#isConnected", "I'm not connected to a network?");

        return false;
    }

    public boolean isInDirectMode() {
        WifiInfo wifiInfo = getWifiManager().getConnectionInfo();

        // Only the SSID text is checked; network id and BSSID play no part.
        if (wifiInfo != null) {
            String ssid = wifiInfo.getSSID();

            if (ssid.contains(TREAD_READER_SSID)) {
                SVLogger.d("WifiDirectModeManager#isInDirectMode", String.format("I'm connected to %s", ssid));

                return true;
            }
        }

        SVLogger.d("WifiDirectModeManager#isInDirectMode", "Not connected to a handheld in direct mode.");

        return false;
    }

    public boolean isConnectedAndNotInDirectMode() {
        return (isConnected() && !isInDirectMode());
    }

    /**
     * Re-checks direct mode itself, then sends the handheld the shutdown command before dropping
     * Wi-Fi. The drop runs on WifiDisconnectTask after a one-second delay, so the command goes out
     * while the phone is still on the handheld's network. It returns true on every path, so the
     * value carries no outcome.
     */
    private boolean sendShutdownAndDisconnect() {
        if (isInDirectMode()) {
            SVLogger.d("WifiDirectModeManager#sendShutdownAndDisconnect", "We are in direct mode. Now attempting to disconnect from handheld.");

            WifiInfo wifiInfo = getWifiManager().getConnectionInfo();

            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();

                Context app = getApp();

                SVLogger.d("WifiDirectModeManager#sendShutdownAndDisconnect", String.format("Wi-Fi SSID is %s.", ssid));

                Toast.makeText(app,
                               String.format("Disconnecting from Wi-Fi network %s.", ssid),
                               Toast.LENGTH_SHORT).show();

                SVLogger.d("WifiDirectModeManager#sendShutdownAndDisconnect", "Sending shutdown command to handheld.");

                MainMenuActivity.sys.SendCommand_HandShake2("Shutdown", 0);

                SVLogger.d("WifiDirectModeManager#sendShutdownAndDisconnect", "Starting Wi-Fi disconnect task now.");

                WifiDisconnectTask wifiDisconnectTask = new WifiDisconnectTask();

                wifiDisconnectTask.execute();
            }
        }

        return true;
    }

    /**
     * Disconnects, then removes and disables the saved network by id. Returns true only when
     * direct mode was detected and connection info was present; outside direct mode nothing is
     * changed and false is returned.
     */
    public boolean disconnectFromTreadreaderWifi() {
        if (isInDirectMode()) {
            SVLogger.d("WifiDirectModeManager#disconnectFromTreadreaderWifi", "We are in direct mode; attempting to disconnect from Treadreader Wi-Fi now.");

            WifiManager wifiManager = getWifiManager();

            // Read before disconnect() so the network id still refers to the handheld's network.
            WifiInfo connection = wifiManager.getConnectionInfo();

            wifiManager.disconnect();

            if (connection != null) {
                int network_id = connection.getNetworkId();

                wifiManager.removeNetwork(network_id);
                wifiManager.disableNetwork(network_id);

                SVLogger.d("WifiDirectModeManager#disconnectFromTreadreaderWifi", "Tried all the tricks.");

                return true;
            }
        }

        return false;
    }

    private WifiManager getWifiManager() {
        return getApp().getSystemService(WifiManager.class);
    }

    private ConnectivityManager getConnManager() {
        return getApp().getSystemService(ConnectivityManager.class);
    }

    /**
     * System services and toasts all go through the application context of the context captured
     * when the singleton was created.
     */
    Context getApp() {
        return _context.getApplicationContext();
    }

}
