/*
 * Scans for Wi-Fi networks, shows them in a filtered list and joins the one the user picks, in one
 * of two modes chosen by intent extras: a direct link to a handheld's own access point, or network
 * mode, where the handheld is reached over an ordinary network or, in station mode, is handed the
 * network's credentials through the device channel. A pick flows from the adapter's click
 * listener, sometimes through the password dialog callback, into WifiScans. WifiScans builds and
 * enables a WPA configuration in TestConnect, then after a short delay starts a background task
 * that waits for connectivity and opens the device channel. The channel object in
 * MainMenuActivity.sys, the static SSID and password fields and the
 * "previousConnectionPreferences" store are shared by these steps and outlive each instance. A
 * channel status of 1 from IsChannelConnected is what every path treats as connected, and it leads
 * to the camera screen.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.seldevo.handheld.treadreader_handheld.DeviceConnection.NetworkModeConnectionDialog;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.NetworkDiscoverDialog;
import com.seldevo.handheld.treadreader_handheld.Settings.NetworkModeDetails;
import com.seldevo.handheld.treadreader_handheld.Settings.SoftwareSettings;
import com.seldevo.handheld.treadreader_handheld.Settings.wifi_basicsconnection_ListView.WifiNetworks_CardAdapter;
import com.seldevo.handheld.treadreader_handheld.Settings.wifi_basicsconnection_ListView.WifiNetworks_ListItem;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass.WifiControl;
import com.seldevo.middlewaredemo.DeviceCommunication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists nearby Wi-Fi networks and connects to the chosen one, either directly to a handheld or through a network.
 */
public class SettingsWifiNetworkActivity extends AppCompatActivity implements NetworkModeConnectionDialog.NetworkDialogListener, NetworkDiscoverDialog.NetworkDiscoverListener {

    /**
     * Static adapter, replaced on every InitializeRecyclerListView call. It is built over
     * mNetworkItems, and fillAdapter sets it on the view again after ShowList rebuilds that list.
     */
    static WifiNetworks_CardAdapter mAdapter;
    /**
     * Scan results and saved configurations that TestConnect captures. They are static, so they
     * hold the last snapshot taken by any instance of this screen.
     */
    protected static List<ScanResult> list_wifi;
    protected static List<WifiConfiguration> list_wifi_cfg;
    protected static WifiManager wifi_man;

    /**
     * True means a direct link: the list keeps only handheld names, the SSID is saved under
     * directSSIDKey and DirectConnection runs. False means network mode. Both flags are static and
     * are overwritten from the extras in every onCreate.
     */
    private static boolean connectionMode;
    /**
     * When true, every pick that is not already connected goes through the password dialog.
     * onDialogPositiveClick then hands the credentials to the device channel instead of joining
     * the network from this device.
     */
    private static boolean networkModeStation;
    /**
     * Name that the list shows in green as the original network. While it is null, every row is
     * white and described as configured, because equals(null) is false.
     */
    String chosen_NetworkWifi;
    Button refreshButton;
    private TextView networksFoundTxt;
    private TextView selectNetworkTxt;

    private ConnectivityManager connectivityManager;

    /**
     * Shared timer for MyTimerTask. A cancelled Timer cannot be scheduled again, so startTimer
     * always builds a new one, and the delayed step in WifiScans cancels whatever is running.
     */
    private static Timer timer;

    RecyclerView mRecyclerView;
    static RecyclerView.LayoutManager mLayoutManager;

    ArrayList<WifiNetworks_ListItem> mNetworkItems = new ArrayList<>();

    /**
     * Static credentials for the network being joined. They are filled from saved preferences or
     * from a list click, and read by onDialogPositiveClick and WifiScans, so a value can carry
     * over from an earlier instance.
     */
    public static String networkPassword;
    public static String networkSSID;
    /**
     * Set from the previousConnection extra. previousIP is only read from preferences and logged.
     */
    boolean previousConnection;
    String previousIP;
    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_wifi_network);

        // This first list build runs before the extras are read, so its adapter gets whatever
        // connectionMode a previous instance left. The second build further down makes the adapter
        // that fillAdapter installs.
        InitializeRecyclerListView();
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The intent must carry extras. An absent key reads as false, which selects network mode
        // without station setup.
        connectionMode = bundle.getBoolean("connectionMode");
        networkModeStation = bundle.getBoolean("stationMode");

        networksFoundTxt = (TextView) findViewById(R.id.networks_found_txt);
        refreshButton = (Button) findViewById(R.id.wifi_refresh_button);
        selectNetworkTxt = (TextView) findViewById(R.id.device_text);

        if(!connectionMode || networkModeStation && selectNetworkTxt != null) {
            selectNetworkTxt.setText("Select Network");
        }

        wifi_man = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if( !wifi_man.isWifiEnabled() ) {
            Toast.makeText(this,
                    getResources().getString(R.string.warning_wifi_enabled),
                    Toast.LENGTH_SHORT).show();
        }

        // setWifiEnabled only asks the radio to start and returns before it is up, so the scans
        // later in onCreate may still find no networks.
        if(!wifi_man.isWifiEnabled()){wifi_man.setWifiEnabled(true);}

        // Each refresh first asks the location settings API to prompt for location, because scan
        // results need location on API 23 and up, and then requests a scan. startScan returns
        // before new results arrive, so ShowNetworkScanList shows whatever results exist at that
        // moment, and a fresh scan shows up on a later refresh. Without the coarse-location grant
        // the listener asks for permissions and still scans, which can give an empty list until
        // the user answers.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayLocationSettingsRequest(getApplicationContext());
                int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
                if(Build.VERSION.SDK_INT>=23){
                    if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        //start scanning network from here before requesting new scan
                        wifi_man.startScan();
                        ShowNetworkScanList();
                        Toast.makeText(getApplicationContext(), "Refreshing Wifi networks", Toast.LENGTH_SHORT).show();
                    } else{
                        DeviceCommunication.VerifyLocationPermissions(SettingsWifiNetworkActivity.this);
                        wifi_man.startScan();
                        ShowNetworkScanList();
                    }
                } else {
                    wifi_man.startScan();
                    ShowNetworkScanList();
                    Toast.makeText(getApplicationContext(), "Refreshing Wifi networks", Toast.LENGTH_SHORT).show();
                }
            }
        });

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // InitializeCommunicationClass runs only when the shared channel already exists. onResume
        // creates the channel otherwise, so onCreate never creates it.
        if(MainMenuActivity.sys != null)
            MainMenuActivity.sys.InitializeCommunicationClass();

        // On API 23 and up the list is filled now only if coarse location is already granted.
        // Otherwise it stays empty until a refresh after the user answers the permission request.
        if(Build.VERSION.SDK_INT>=23) {
            InitializeRecyclerListView();
            DeviceCommunication.VerifyLocationPermissions(this);
            int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if (Build.VERSION.SDK_INT >= 23) {
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    //start scanning network from here before requesting new scan
                    ShowNetworkScanList();
                }
            }else{
                //start scanning network from here before requesting new scan
                try {
                    ShowNetworkScanList();
                }catch (SecurityException se){
                    se.printStackTrace();
                }
            }
        } else {
            InitializeRecyclerListView();
            //start scanning network from here before requesting new scan
            ShowNetworkScanList();
        }

        // The saved device address is only logged here. The tasks read it again where they use it.
        SharedPreferences preferences = getSharedPreferences("ipPreferences", MODE_PRIVATE);
        String ipAddress = preferences.getString("ipKey", null);
        Log.d("NetworkModeDetailsPref", ":" + ipAddress);

        // Rejoins the last network on start. Direct mode rejoins the saved SSID with the default
        // key from SoftwareSettings, and network mode passes the saved password through WifiScans.
        getPreviousConnection();
        if(previousConnection && connectionMode){
            WifiScans(networkSSID, null);
        }else if(previousConnection && !connectionMode && networkPassword != null){
            WifiScans(networkSSID, networkPassword);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches WifiManager again and switches Wi-Fi back on each time the screen returns. The
        // shared channel is pointed at this activity, or created here, before any list click can
        // reach it; the click handler and the background tasks call MainMenuActivity.sys without a
        // null check.
        wifi_man = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if( !wifi_man.isWifiEnabled() ) {
            Toast.makeText(this,
                    getResources().getString(R.string.warning_wifi_enabled),
                    Toast.LENGTH_SHORT).show();
        }
        if(!wifi_man.isWifiEnabled()){wifi_man.setWifiEnabled(true);}

        if(MainMenuActivity.sys != null){
            MainMenuActivity.sys.ChangeContext(this);
        }else{
            MainMenuActivity.sys = DeviceCommunication.get(this);
        }
    }

    private void getPreviousConnection(){
        Intent intent = getIntent();
        // previousConnection starts as false, so a missing intent means no rejoin.
        previousConnection = false;
        if(intent != null){
            Bundle bundle = intent.getExtras();
            previousConnection = bundle.getBoolean("previousConnection");
        }
        // Direct mode and network mode keep separate saved SSIDs, so each mode offers its own last
        // network.
        if(connectionMode && previousConnection){
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("previousConnectionPreferences", MODE_PRIVATE);
            // A missing SSID or IP comes back as the four-letter string "null", not as null.
            networkSSID = preferences.getString("directSSIDKey", "null");
        }else if(!connectionMode && previousConnection){
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("previousConnectionPreferences", MODE_PRIVATE);
            networkSSID = preferences.getString("networkSSIDKey", "null");
            previousIP = preferences.getString("networkIpKey", "null");
            // A missing password stays null, so onCreate tries no rejoin without one.
            networkPassword = preferences.getString("networkPasswordKey", null);
            Log.d("PreviousNetwork", networkSSID);
            Log.d("PreviousNetwork", previousIP);
        }
    }

    /**
     * Sets up the RecyclerView and a new adapter over mNetworkItems with the current
     * connectionMode, and replaces the static adapter. Calling it again before fillAdapter decides
     * which adapter the view shows.
     */
    public void InitializeRecyclerListView(){
        mRecyclerView = (RecyclerView) findViewById(R.id.wifinetworks_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new WifiNetworks_CardAdapter(mNetworkItems, connectionMode);
        mAdapter.setOnItemClickListener(new WifiNetworks_CardAdapter.ClickListener() {
            @Override
            public void onItemClick(final String connectionSSID) {
                // The clicked SSID becomes the static networkSSID before any branch runs, because
                // the dialog callback and the delayed step in WifiScans both read that field.
                networkSSID = connectionSSID;
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("ipPreferences", MODE_PRIVATE);
                preferences.getString("ipKey", null);
                /**
                 * If already connected open camera activity
                */
                if(MainMenuActivity.sys.IsChannelConnected() == 1 && Constants.getWifiName(getApplicationContext()).equals(connectionSSID)){
                    Intent intent = new Intent(SettingsWifiNetworkActivity.this, CameraActivity.class);
                    startActivity(intent);
                } else if (networkModeStation){
                    DialogFragment networkDialog = new NetworkModeConnectionDialog();
                    networkDialog.show(getSupportFragmentManager(), "password");
                }else{
                    Log.d("Network Name", connectionSSID);
                    Log.d("Network constants", Constants.getWifiName(getApplicationContext()));
                    // Direct mode joins with a null password, so TestConnect falls back to
                    // SoftwareSettings.wifiPassword. Quotes are stripped first: a name shown as
                    // "AP" in quotes becomes AP. networkSSID keeps the quoted form.
                    if (connectionMode) {
                        if(connectionSSID.contains("\"")){
                            String newstring = connectionSSID.replace("\"", "");
                            Log.d("Connection", "If");
                            WifiScans(newstring ,null);
                        } else {
                            WifiScans(connectionSSID,null);
                        }

                    } else if(connectionSSID.equals(Constants.getWifiName(getApplicationContext()))) {
                        WifiScans(connectionSSID,null);
                        Log.d("NETWORK", "WHAT DOES THIS DO");
                    }else {
                        DialogFragment networkDialog = new NetworkModeConnectionDialog();
                        Log.d("Connection", "Network Mode test");
                        networkDialog.show(getSupportFragmentManager(), "password");
                        networkSSID = connectionSSID;
                    }
                }

            }

            @Override
            public void onItemLongClick(final String connectionSSID) {
                // A long press posts an empty task and has no effect.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Saves networkPassword first, so that a later start with previousConnection can rejoin in
        // network mode.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("previousConnectionPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("networkPasswordKey", networkPassword);
        editor.apply();
        // Station mode passes the SSID and password to the device channel and moves to
        // RestartActivity without joining here. Otherwise the join goes through WifiScans with the
        // password.
        if(networkModeStation){
            MainMenuActivity.sys.NetworkModeStation(networkSSID, networkPassword);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_connecting), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(SettingsWifiNetworkActivity.this, RestartActivity.class);
            intent.putExtra("Network", networkSSID);
            startActivity(intent);
        }else{
            WifiScans(networkSSID, networkPassword);
            Log.d("Connection", "Connecting to " + networkSSID);
        }
    }

    /**
     * Returns false only when Wi-Fi was off and the request to enable it was refused. Every other
     * path returns true, including one where the join throws and is caught, so true means the
     * attempt started, not that it worked.
     */
    protected Boolean WifiScans(final String network, final String passWord) {
        Log.d("Connection", "Starting WifiScans()");

        /**
         * Check Wifi Enabled
         */
        if (!wifi_man.isWifiEnabled()) {
            Log.d("Connection", "Enabling WiFi");
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.warning_wifi_enabling),
                    Toast.LENGTH_LONG).show();
            // setWifiEnabled reports whether the request was accepted, not that the radio is up,
            // so the join below may begin while Wi-Fi is still starting.
            if (wifi_man.setWifiEnabled(true)) {
                Log.d("Connection", "WiFi Enabled");
                Toast.makeText(getApplicationContext(), "Wifi enabled.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.warning_wifi_error), Toast.LENGTH_LONG).show();
                Log.d("Connection", "False");
                return false;
            }
        }

        /**
         * Connecting Toast
         */
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_connecting_to_x) + network, Toast.LENGTH_SHORT).show();

        /**
         * Connect To Network
         */
        int delay = 100;
        try {

            // A quoted name is unquoted before it is compared with the current Wi-Fi name. The
            // join runs only when the names differ, so picking the network already in use skips
            // TestConnect.
            String networkName = network;
            if(networkName.contains("\""))
                networkName = networkName.replace("\"", "");
            if (!networkName.equals(Constants.getWifiName(this))) {
                if (passWord == null) {
                    TestConnect(networkName, null);
                } else {
                    // The key handed on is the static networkPassword; a non-null passWord only
                    // selects this branch.
                    TestConnect(networkName, networkPassword);
                }
            }

            // The delay before the channel step is 100 ms when a switch was started and the name
            // still differs, and 1000 ms when already on the network. For example, picking the
            // current network again waits 1000 ms.
            if(!networkName.equals(Constants.getWifiName(this))) {
                delay = 100;
            } else {
                delay = 1000;
            }

            // The Handler binds to the calling thread's looper. Every caller here runs on the UI
            // thread, so the delayed step also runs there, where AsyncTask.execute has to be
            // called.
            Handler handler=new Handler();
            handler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    // Stops any MyTimerTask polling before a new connection task starts.
                    if(timer!=null){
                        timer.cancel();
                    }
                    if(!connectionMode) {
                        Log.d("NETWORK", "NETWORK MODE");
                        SharedPreferences preferences = getApplicationContext().getSharedPreferences("ipPreferences", MODE_PRIVATE);
                        String ipAddress = preferences.getString("ipKey", null);

                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("previousConnectionPreferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // This saves the static networkSSID, not the unquoted networkName, so a
                        // quoted pick is saved with its quotes.
                        editor.putString("networkSSIDKey", networkSSID);
                        editor.apply();

                        if (ipAddress != null) {
                            new TestConnection().execute();
                        } else {
                            new TestConnection().execute();
                        }
                    }

                    if (connectionMode) {
                        SharedPreferences preferences = getApplicationContext().getSharedPreferences("previousConnectionPreferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("directSSIDKey", networkSSID);
                        editor.apply();

                        // Direct mode sets the send-start-command flag and turns network mode off
                        // before DirectConnection tries the channel.
                        Constants.setSendStartCommand(true);
                        NetworkModeDetails.setNetworkModeOn(false);
                        new DirectConnection().execute();
                    }

                    if(!hasInternetConnection() && timer != null) {
                        timer.cancel();
                    }
                }
            }, delay);

        } catch (Exception e) {
            // The catch covers only the work done before posting; anything thrown inside the
            // delayed step is not caught here.
            Toast.makeText(getApplicationContext(), "wifi_man.getScanResults failed.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return true;
    }

    /**
     * TestConnect Logic
     */
    protected void TestConnect(String networkName, String networkPass) {

        // The current link is dropped first, except when the target is the network already in use.
        // Like the other WifiManager calls below, this only issues a request; the join completes
        // later, which is why WifiScans waits and the tasks poll for connectivity.
        if(!networkName.equals(Constants.getWifiName(this))) {
            wifi_man.disconnect();
        }
        Log.d("Connection", networkName);

        WifiInfo wifiInfo = wifi_man.getConnectionInfo();

        String wifiPassword_string = "";
        Log.d("Connection", networkName);
        // A null networkPass means the default key from SoftwareSettings.wifiPassword, used for
        // direct links and for network-mode picks that skip the dialog.
        if (networkPass == null) {
            wifiPassword_string = SoftwareSettings.wifiPassword;
        } else {
            wifiPassword_string = networkPass;
        }

        Log.d("Connection", "getScanResults");
        list_wifi = wifi_man.getScanResults();

        Log.d("Connection", "getConfiguredNetwork");
        list_wifi_cfg = wifi_man.getConfiguredNetworks();

        // WifiConfiguration provides all kinds of security settings the wifimanager needs to configure, to use, update or remove a wifi network.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // The platform expects the SSID and the passphrase to be wrapped in double quotes, so
        // networkName must arrive unquoted. For example, Lab becomes Lab wrapped in quotes.
        wifiConfig.SSID = "\"" + networkName + "\"";
        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        if(connectionMode) {
            // Direct links get priority 99999 and network joins 100, so the handheld's access
            // point ranks far above ordinary saved networks.
            wifiConfig.priority = 99999;
        } else {
            wifiConfig.priority = 100;
        }

        // WPA and RSN with PSK key management and both CCMP and TKIP ciphers are allowed, so one
        // configuration fits both WPA and WPA2 access points. The WEP group ciphers are allowed as
        // well.
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); //RSN (WPA2? | 'preSharedKey' should be set)
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // WPA
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        wifiConfig.status = WifiConfiguration.Status.ENABLED;

        wifiConfig.preSharedKey = "\"" + wifiPassword_string + "\"";

        //Connect

        Log.d("Connection", "save Config");
        //adds a new network description to the set of configured wifi networks
        @SuppressWarnings("deprecation")
        int netId = wifi_man.addNetwork(wifiConfig);

        //writes the configuration information to supplicant
        wifi_man.saveConfiguration();

        Log.d("Connection", "add network");

        String connectedSSID = "";

        // connectedSSID is filled only when the supplicant reports COMPLETED at the moment
        // getConnectionInfo was called, just after the disconnect request. Otherwise it stays
        // empty and the new network is always enabled.
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            connectedSSID = wifiInfo.getSSID();
        }

        Log.d("Connection", "disconnect");
        //Switch to added network
        if (netId == -1) {
            netId = getExistingNetworkId(networkName);
        }

        // enableNetwork with disableOthers true is skipped when the device is already on the
        // target; reconnect is requested in every case.
        if(!connectedSSID.equals(networkName)) {
            wifi_man.enableNetwork(netId, true);
        }

        Log.d("Connection", "enable netowrk");
        wifi_man.reconnect();

        Log.d("Connection", "reconnect");

    }

    //Logic to check if there is an already configured network in settings
    // with same SSID
    private int getExistingNetworkId(String SSID)
    {
        // Compares each saved SSID, with its quotes removed, against the unquoted name and returns
        // the networkId of the first match. A null list or no match gives -1.
        List<WifiConfiguration> configuredNetworks = wifi_man.getConfiguredNetworks();
        if(configuredNetworks != null)
        {
            for(WifiConfiguration existingConfig : configuredNetworks)
            {
                if(trimQuotes(existingConfig.SSID).equals(SSID))
                    return existingConfig.networkId;
            }
        }
        return -1;
    }

    private String trimQuotes(String str)
    {
        // Removes every double quote, not only the outer pair.
        str = str.replace("\"","");
        return str;
    }

    /**
     * Requests any network with Wi-Fi transport. Once one is available, it binds the whole process
     * to that network, so sockets use it even when it has no internet. The callback unregisters
     * itself after the first onAvailable, so binding happens once per call; below Lollipop the
     * method does nothing.
     */
    public void connectToNetworkWoutInternet(final String mSsid, final Activity mActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Only on release 6.0 the write-settings screen opens when that permission
                        // is missing. The bind below runs anyway, without waiting for the user.
                        if (Build.VERSION.RELEASE.equalsIgnoreCase("6.0")) {
                            if (!android.provider.Settings.System.canWrite(mActivity)) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                mActivity.startActivity(intent);
                            }
                        }
                        // Clearing any earlier binding first means an SSID without the fixed
                        // substring leaves the process on the default network.
                        connectivityManager.bindProcessToNetwork(null);
                        if (mSsid.contains("TreadReader")) {
                            connectivityManager.bindProcessToNetwork(network);
                        }
                    } else {
                        //This method was deprecated in API level 23
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        if (mSsid.contains("TreadReader")) {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    }

                    connectivityManager.unregisterNetworkCallback(this);
                }
            });
        }
    }


    /**
     * Show Network Scan List
     */
    public void ShowNetworkScanList() {

        // Makes sure WifiControl has a WifiManager before asking it for names, then rebuilds the
        // rows and installs the adapter again. An empty list shows the first warning; a
        // NullPointerException from these steps shows the second warning instead of crashing the
        // screen.
        if (WifiControl.wifi == null)
            WifiControl.wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            List<String> networkList = WifiControl._ShowNetworkScanList();
            ShowList(networkList);
            fillAdapter();

            if(networkList.size() == 0){
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.warning_no_networks),
                        Toast.LENGTH_LONG).show();
            }

        } catch (NullPointerException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.warning_no_networks_2),
                    Toast.LENGTH_LONG).show();
            Log.e("Wifi", e.toString());
        }
    }

    /**
     * Show List
     *
     * @param networkList
     */
    private void ShowList(List<String> networkList) {
        // Names are de-duplicated through a HashSet, so rows appear in hash order rather than scan
        // order, and an SSID served by several access points becomes one row.
        mNetworkItems.clear();
        Set<String> networkSet= new HashSet<String>(networkList);
        List<String> newNetworkList = new ArrayList<>(networkSet);

        for (int i = 0; i<newNetworkList.size();i++) {
            String item = newNetworkList.get(i);

            WifiNetworks_ListItem listItem = new WifiNetworks_ListItem();

            listItem.setName(item);
            listItem.setDes(SortDescription(item));
            listItem.setColor(SortColor(item));
            Log.d("Connection", item);
            // Direct mode keeps only names containing one of the four listed substrings, matched
            // case-sensitively, which is why two spellings are listed. Network mode keeps every
            // non-empty name except those with the two excluded substrings.
            if (connectionMode) {
                if (item.contains("Treadreader") || item.contains("Seldevo") || item.contains("TreadReader") || item.contains("SV_CD")) {
                    mNetworkItems.add(listItem);
                }
            } else if (!item.equals("") && !item.contains("Treadreader_6") && !item.contains("TreadReader_6")){
                mNetworkItems.add(listItem);
            }
            Log.d("Connection", "List Size " + Integer.toString(mNetworkItems.size()));
            // The count text is rewritten on every pass, so it ends with the final number of kept
            // rows. An empty input skips the loop and leaves the old text.
            if (connectionMode) {
                networksFoundTxt.setText(Integer.toString(mNetworkItems.size()) + " " + getResources().getString(R.string.network_treadreaders_found));
            } else {
                networksFoundTxt.setText(Integer.toString(mNetworkItems.size()) + " " + getResources().getString(R.string.network_networks_found));
            }
        }
    }

    /**
     * Sort Colour
     * @param item
     * @return
     */
    private int SortColor(final String item) {
        // SortDescription uses the same equality test, so colour and text always agree for a row.
        if (item.equals(chosen_NetworkWifi)) {
            return Color.GREEN;
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Sort Description
     * @param item
     * @return
     */
    private String SortDescription(final String item) {
        if (item.equals(chosen_NetworkWifi)) {
            return "Original Network";
        } else {
            return "Configured";
        }
    }

    /**
     * Fill Adapter
     */
    public void fillAdapter() {
        // Setting the adapter again makes the view rebind every row from the rebuilt
        // mNetworkItems.
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * CHECK CONNECTION
     */
    public boolean hasInternetConnection() {
        // Checks only that some active network of any type is connected. It tests neither internet
        // reachability nor the handheld, so a wait can end on a network other than the one being
        // joined.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    //Schedules MyTimerTask once or repeatedly.
    private void startTimer(boolean once, int initialDelay, int repeatDelay) {
        // With once true the task runs a single time after initialDelay; otherwise it repeats
        // every repeatDelay until cancelled. Both delays are in milliseconds.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        MyTimerTask myTask = new MyTimerTask();

        if (once) {
            timer.schedule(myTask, initialDelay);
        } else {
            timer.schedule(myTask, initialDelay, repeatDelay);
        }
    }

    /**
     * Runs on the timer's own thread. While the channel status is 0 it starts the channel with the
     * saved device address and port. At status 1 it stops the timer and opens the camera screen,
     * passing Camera true in network mode and false in direct mode.
     */
    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            if (MainMenuActivity.sys.IsChannelConnected() == 0) {
                MainMenuActivity.sys.StartCommunicationChannel(SoftwareSettings.deviceIpAddress, SoftwareSettings.portNum);
                Log.d("Connection", SoftwareSettings.deviceIpAddress + SoftwareSettings.portNum);
                Log.d("Connection Status:", MainMenuActivity.sys.statusTitleString);
            }

            if (MainMenuActivity.sys.IsChannelConnected() == 1) {
                timer.cancel();
                Intent intent = new Intent(SettingsWifiNetworkActivity.this, CameraActivity.class);
                if (!connectionMode) {
                    intent.putExtra("Camera", true);
                } else {
                    intent.putExtra("Camera", false);
                }
                SettingsWifiNetworkActivity.this.startActivity(intent);
            }
        }
    }

    /**
     * Network-mode connect. It waits on a worker thread for connectivity, then tries the channel
     * at the saved ipKey address. The result is "failed" only when the wait times out, and null on
     * every other path.
     */
    private class TestConnection extends AsyncTask<Void, Void, String>{

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SettingsWifiNetworkActivity.this);
            progressDialog.setMessage(AppApplication.getApplication().getString(R.string.connecting_dialog));
            progressDialog.show();
            Log.d("NETWORK", "NETWORKMODE");
        }

        @Override
        protected String doInBackground(Void... params) {
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("ipPreferences", MODE_PRIVATE);
            String ipAddress = preferences.getString("ipKey", null);
            // Polls every 2 s, for up to 30 s, until some active network reports connected, not
            // necessarily the chosen SSID. A join that never completes ends the task as failed.
            int tries = 0;
            while(!hasInternetConnection()){
                if(tries++ == 15)
                    return "failed";
                try{
                    Thread.sleep(2000);
                }catch(InterruptedException ie){
                    ie.printStackTrace();
                }
                Log.d("NETWORK", "NOT YET CONNECTED");
            }

            // Without a saved address, or when the channel does not reach status 1, the task waits
            // 3 s and returns null. onPostExecute then opens the discovery screen unless the
            // channel has come up by then.
            if(ipAddress != null){
                MainMenuActivity.sys.StartCommunicationChannel(ipAddress,"5000");
                if(MainMenuActivity.sys.IsChannelConnected() == 1){
                    try{
                        Thread.sleep(2000);
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                    return null;
                }
            }
            try{
                Thread.sleep(3000);
                Log.d("NETWORK", "CONNECTED");
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            try{
                wait(2000);
            }catch(InterruptedException ie){
                Log.e("ProgressUpdate", ie.toString());
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try{
                Thread.sleep(3000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }

            Log.d("Connection", Integer.toString(MainMenuActivity.sys.IsChannelConnected()));
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            // Status 1 opens the camera screen whatever the result. Otherwise "failed" shows a
            // toast and null opens NetworkDiscoverActivity with the chosen SSID; for example, a
            // timeout with the channel down gives the toast.
            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                Intent intent =  new Intent(SettingsWifiNetworkActivity.this, CameraActivity.class);
                SettingsWifiNetworkActivity.this.startActivity(intent);
            }else if(s != null){
                Toast.makeText(getApplicationContext(), "Failed To connect", Toast.LENGTH_LONG).show();
            }else{
                Intent intent =  new Intent(SettingsWifiNetworkActivity.this, NetworkDiscoverActivity.class);
                intent.putExtra("networkName", networkSSID);
                Log.d("networkName", networkSSID);
                SettingsWifiNetworkActivity.this.startActivity(intent);
            }
        }
    }

    /**
     * Direct-mode connect. It starts the channel once in onPreExecute, then retries it from the
     * worker thread at SoftwareSettings.devicesIpAddress until status 1 or the retries run out. In
     * the worst case, after the 30 s wait for a network, it adds 1, 3, 3 and 2 s plus up to three
     * more 1 s checks, about 42 s in all, not counting the time each start call takes.
     */
    private class DirectConnection extends AsyncTask<Void, Void, String>{
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SettingsWifiNetworkActivity.this);
            progressDialog.setMessage("Connecting to handheld");
            progressDialog.show();
            // An existing connection opens the camera screen at once and ends the task there.
            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                Intent intent = new Intent(SettingsWifiNetworkActivity.this, CameraActivity.class);
                SettingsWifiNetworkActivity.this.startActivity(intent);
                progressDialog.dismiss();
                cancel(true);
            }else {
                // This first channel attempt runs on the UI thread, before the worker starts.
                MainMenuActivity.sys.StartCommunicationChannel(SoftwareSettings.devicesIpAddress, "5000");
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Polls every 400 ms, for up to 30 s, until some active network reports connected.
            // After that the channel attempts below still run, and onPostExecute reports a failure.
            int tries = 0;
            while(!hasInternetConnection() && tries++ < 75){
                try{
                    Thread.sleep(400);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            try{
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            // Each later attempt is followed by a status 1 check that returns early on success.
            // The result is always null, so onPostExecute decides only from the channel status.
            MainMenuActivity.sys.StartCommunicationChannel(SoftwareSettings.devicesIpAddress, "5000");
            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                    return null;
            }

            try{
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                return null;
            }

            if(MainMenuActivity.sys.IsChannelConnected() != 1){
                MainMenuActivity.sys.StartCommunicationChannel(SoftwareSettings.devicesIpAddress, "5000");
                try{
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                return null;
            }

            if(MainMenuActivity.sys.IsChannelConnected() != 1){
                MainMenuActivity.sys.StartCommunicationChannel(SoftwareSettings.devicesIpAddress, "5000");
                try{
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                return null;
            }

            // A status other than 0, 1 or 2 ends the wait at once. The three extra one-second
            // checks run only for 0 or 2.
            if(MainMenuActivity.sys.IsChannelConnected() != 2 && MainMenuActivity.sys.IsChannelConnected() != 0){
                return null;
            }

            Log.d("Connection", "Connecting.....");
            try{
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                return null;
            }

            try{
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                return null;
            }

            try{
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                return null;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            try{
                wait(2000);
            }catch(InterruptedException ie){
                Log.e("ProgressUpdate", ie.toString());
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Connection", Integer.toString(MainMenuActivity.sys.IsChannelConnected()));

            // Status 1 opens the camera screen and status 0 or 2 shows a failure toast; any other
            // status only closes the dialog.
            if(MainMenuActivity.sys.IsChannelConnected() == 1){
                Intent intent =  new Intent(SettingsWifiNetworkActivity.this, CameraActivity.class);
                SettingsWifiNetworkActivity.this.startActivity(intent);
            }

            if(MainMenuActivity.sys.IsChannelConnected() == 0 || MainMenuActivity.sys.IsChannelConnected() == 2){
                Log.d("Connection", Integer.toString(MainMenuActivity.sys.IsChannelConnected()));
                Toast.makeText(getApplicationContext(), "Failed To connect", Toast.LENGTH_LONG).show();
            }

            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Network-mode discovery. It first tries the channel at the saved ipKey address, then holds a
     * multicast lock so the app receives discovery replies sent to group addresses, and asks the
     * channel to discover devices. It returns "connected" when the channel is up, the text from
     * DiscoverGetList when Discover reports at least one device, and null otherwise.
     */
    private class NetworkModeDiscover extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opening the camera here does not stop the task. Discovery still runs, and
            // onPostExecute checks the status again.
            if (MainMenuActivity.sys.IsChannelConnected() == 1) {
                Intent intent = new Intent(SettingsWifiNetworkActivity.this, CameraActivity.class);
                SettingsWifiNetworkActivity.this.startActivity(intent);
            }
            progressDialog = new ProgressDialog(SettingsWifiNetworkActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.connection_searching));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("ipPreferences", MODE_PRIVATE);
            String ipAddress = preferences.getString("ipKey", null);
            if(ipAddress != null && MainMenuActivity.sys != null) {
                Log.d("NetworkModeDetailsPref", ipAddress);
                MainMenuActivity.sys.StartCommunicationChannel(ipAddress, "5000");
            }

            if (MainMenuActivity.sys.IsChannelConnected() == 1) {
                return "connected";
            }

            WifiManager.MulticastLock multicastLock;

            multicastLock = wifi_man.createMulticastLock("multicastLock");
            if (multicastLock.isHeld()) {
                Log.d("MulticastLock", "Multicast lock is active");
            }

            multicastLock.acquire();

            if (multicastLock.isHeld()) {
                Log.d("MulticastLock", "Multicast lock is active");
            }

            if (MainMenuActivity.sys.IsChannelConnected() == 1) {
                return "connected";
            }

            Log.d("Discover", "Attempting to discover");
            int number = MainMenuActivity.sys.Discover(5000);

            if (number >= 1) {
                return MainMenuActivity.sys.DiscoverGetList();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Discover", s);
            progressDialog.dismiss();
            if (MainMenuActivity.sys.IsChannelConnected() == 1) {
                Intent intent = new Intent(SettingsWifiNetworkActivity.this, CameraActivity.class);
                SettingsWifiNetworkActivity.this.startActivity(intent);
            } else {
                // Commas are removed and the rest is split on colons; the first two parts become
                // the address and the serial. For example, A:B, becomes A:B, then A and B. Fewer
                // than two parts means no handheld was found.
                String[] ipserial = s.replace(",", "").split(":");
                if (ipserial.length > 1) {
                    NetworkModeDetails networkModeDetails = new NetworkModeDetails(ipserial[0], ipserial[1], SettingsWifiNetworkActivity.this);

                    Log.d("NetworkModeDetails", networkModeDetails.getIpAddress());
                    Log.d("NetworkModeDetails", networkModeDetails.getSerialNumber());

                    NetworkModeDetails.setNetworkModeOn(true);

                    Intent intent = new Intent(SettingsWifiNetworkActivity.this, NetworkModeConnectionActivity.class);
                    intent.putExtra("networkModeDetails", networkModeDetails);
                    intent.putExtra("ipserial", ipserial);
                    SettingsWifiNetworkActivity.this.startActivity(intent);

                } else{
                    Toast.makeText(getApplicationContext(), "No Handhelds found", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows a progress dialog; its background and completion steps return without doing any work.
     */
    private class NetworkModeConnect extends AsyncTask<String, Void, Void>{

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SettingsWifiNetworkActivity.this);
            progressDialog.setMessage("Searching for handhelds");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }

        @Override
        protected Void doInBackground(String... params) {

            return null;
        }
    }

    /**
     * Uses the location settings API to check whether the device settings satisfy a high-accuracy
     * request. When they don't but can be fixed, it shows the system dialog through
     * startResolutionForResult with request code 1. The 10 s and 5 s intervals only shape this
     * check; no location updates are requested.
     */
    private void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // setAlwaysShow(true) makes the resolution dialog appear even if the user turned it down
        // before.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi
                        .checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                // SETTINGS_CHANGE_UNAVAILABLE and any other code only log. Scanning then carries
                // on with the settings as they are.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("Location", "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("Location","Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                        try {
                            status.startResolutionForResult(SettingsWifiNetworkActivity.this, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("Location","PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("Location","Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

}
