/*
 * Main screen that brings up the WiFi link to the handheld, holds the shared device channel and
 * routes the user to the scan, history and settings screens. On create it loads the settings,
 * joins the device network if one is configured, builds the menu and opens ConnectionModeActivity
 * on top. It also starts a polling timer. Status strings from the channel are moved to the UI
 * thread, where they switch the two scan items and restart the channel after a lost connection.
 * sys, settings and timer are static, so static helpers use the state left by the last onCreate.
 */
package com.seldevo.handheld.treadreader_handheld.MainMenu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.seldevo.handheld.treadreader_handheld.LiveScan.QuickScanActivity;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.NavigationDrawer.NavigationDrawerCallbacks;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.ConnectionModeActivity;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.SettingsActivity;
import com.seldevo.handheld.treadreader_handheld.Settings.NetworkModeDetails;
import com.seldevo.handheld.treadreader_handheld.Settings.SoftwareSettings;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;
import com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass.StringUtils;
import com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass.WifiControl;
import com.seldevo.middlewaredemo.DeviceCommunication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainMenuActivity extends WifiControl implements NavigationDrawerCallbacks, DeviceCommunication.OnCommunicationInteractionListener  {

    /**
     * Shared by every screen; BaseActivity and onCreate both reassign it, and the methods here use
     * it without a null check.
     */
    public static DeviceCommunication sys;

    private MainMenu_ListAdapter mAdapter;
    /**
     * Static so that the static reStartCommChannel can read the device port; it is replaced on
     * every onCreate.
     */
    private static SoftwareSettings settings;

    private Button reconnectBtn;
    private TextView statusTxtView;

    private static final int REQUEST_CAMERA = 1;
    private static int summerMin, summermax;
    private static int winterMin, winterMax;

    private static String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};
    private static Timer timer;
    private static boolean mIsConnected;
    private String mConnectedDeviceName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        setWifiStatus(Constants.getWifiName(this));

        reconnectBtn = findViewById(R.id.reconnectBtn);

        // Settings must be read before InitWifiControl and the connect call, which take both
        // network names from them.
        settings = new SoftwareSettings(this);
        settings.Read_Settings();

        statusTxtView = findViewById(R.id.statustitle_txtview);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        InitWifiControl(settings.deviceNetworkWifi, settings.externalNetworkWifi);
        // An empty device network name means none is configured, so no automatic connection is
        // attempted.
        if (!settings.deviceNetworkWifi.equals("")) {
            connectDeviceContinuous(settings.deviceNetworkWifi);
        }
        InitializeMainMenuList();
        sys = DeviceCommunication.get(this);

        // ConnectionModeActivity is started on top of this screen on every onCreate, including
        // recreation after a configuration change.
        Intent intent = new Intent(this, ConnectionModeActivity.class);
        startActivity(intent);

        // Repeating, not run once: the first check comes 10,000 ms after the start and then every
        // 2,000 ms.
        startTimer(false, 10000,2000);

        reconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reStartCommChannel();
            }
        });


        BottomBar bottomBar = findViewById(R.id.bottomBar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // Tab ids are matched in order; any id other than the first three opens
                // NewSettingsActivity.
                if (tabId == R.id.tab_scan_car) {
                    // nothing to do for the car scan tab
                } else if (tabId == R.id.tab_single_scan) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(MainMenuActivity.this, QuickScanActivity.class);
                            startActivity(i);
                        }
                    }).start();
                } else if (tabId == R.id.tab_scan_history) {
                    Intent i = new Intent(MainMenuActivity.this, ScanHistoryActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(MainMenuActivity.this, NewSettingsActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume the no-argument InitWifiControl is called; the two network names were
        // passed to it in onCreate.
        InitWifiControl();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the channel's status title across recreation; restoring writes it back into the
        // shared channel, which must already exist.
        outState.putString("statusTitleString", sys.statusTitleString);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        sys.statusTitleString=savedInstanceState.getString("statusTitleString");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero resources turn off the transition animation. Polling stops here, and the cancelled
        // Timer stays in the field until startTimer replaces it or cancelTimer clears it.
        overridePendingTransition(0, 0);
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Item 0 opens the camera, so it is ignored unless the channel reports connected (1); all
        // other positions go straight to the handler.
        if (position == 0 && sys.IsChannelConnected() != 1) {
            return;
        }
        HandlesMainMenuListItemsClick(position);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Static, so it holds no reference to an activity; it runs on the Timer's own thread and uses
     * only the shared channel.
     */
    private static class MyTimerTask extends TimerTask{
        public void run(){
            sys.IsChannelConnected();
            Log.d("MainMenuActivity", sys.statusTitleString);
            sys.IsChannelConnected();
        }
    }

    /**
     * The strings compare as numbers, so "9.5" counts as smaller than "10.2". An empty list
     * throws NoSuchElementException.
     */
    public static String getMin(List<String> inputList){
        // A non-numeric entry such as "N/A" makes parseDouble throw NumberFormatException, so such
        // entries have to be removed before this call.
        return Collections.min(inputList, (a, b) -> Double.compare(Double.parseDouble(a), Double.parseDouble(b)));
    }

    /**
     * Grades a depth. Text containing "N/A" or "99.0" is red; otherwise a value below summerMin is
     * red, below summerMax amber, and the rest green. With 1.6 and 3.0, "1.5" is red, "2.0" amber
     * and "3.0" green, because both tests are strictly less-than.
     */
    public static int getMinColour(String number, double summerMin, double summerMax){
        if (number.contains("N/A") || number.contains("99.0")){
            return Color.RED;
        } else {
            int colour;
            Log.d("LiveScan","Color Values " + summerMin + " " + summerMax);
            // Any other text that is not a number throws NumberFormatException here.
            Double value = Double.valueOf(number);
            if (value < summerMin){
                colour = Color.RED;
            } else if(value < summerMax){
                colour = Color.parseColor("#FFb910");
            }else{
                colour = Color.GREEN;
            }
            return colour;
        }
    }

    private void InitializeMainMenuList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.mainmenu_recycler_view);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        List<MainMenu_ListModel> items = MainMenu_ListModel.getStaticModels();
        // List taps and drawer selections both go through HandlesMainMenuListItemsClick, so they
        // share one position mapping.
        mAdapter = new MainMenu_ListAdapter(items);
        mAdapter.setOnItemClickListener(new MainMenu_ListAdapter.ClickListener(){
            @Override
            public void onItemClick(int position, View v) {
                HandlesMainMenuListItemsClick(position);
            }

            @Override
            public void onItemLongClick(int position, View v) {
                Toast.makeText(getApplicationContext(), "TOAST", Toast.LENGTH_LONG).show();
            }
        });
        recyclerView.setAdapter(mAdapter);
    }
    public void OnClick_StatusTitle(View v) {
        MainMenuActivity.reStartCommChannel();
    }

    public static void reStartCommChannel() {
        // In network mode the handheld found by Discover is dialled, as LiveScanActivity does.
        // Otherwise it needs settings from a prior onCreate; before that, settings is null and
        // this call throws.
        if (NetworkModeDetails.isNetworkModeOn()) {
            // Network mode always uses port "5000". If no IP was saved, the lookup returns its
            // null default and that null is passed on.
            sys.StartCommunicationChannel(AppApplication.getContext().getSharedPreferences(NetworkModeDetails.IP_PREFERENCES,
                    Context.MODE_PRIVATE).getString(NetworkModeDetails.IP_KEY, null), "5000");
        } else {
            sys.StartCommunicationChannel(SoftwareSettings.deviceIpAddress, settings.devicePortNum);
        }
    }

    private void EnableListItem(int position, boolean val) {
        mAdapter.enableItem(position, val);
    }


    public void launchCameraActivity() {
        Intent intent = new Intent(MainMenuActivity.this, CameraActivity.class);
        startActivity(intent);
    }

    /**
     * Polling stops on any selection, even one that opens nothing. Position 0 opens the camera, 1
     * quick scan only while connected (1), 2 scan history and 3 settings; any other position does
     * nothing more.
     */
    public void HandlesMainMenuListItemsClick(int position) {
        cancelTimer();
        if (position == 0){
            launchCameraActivity();
        } else if (position == 1) {
            if (sys.IsChannelConnected() == 1) {
                startActivity(new Intent(MainMenuActivity.this, QuickScanActivity.class));
            }
        } else if (position == 2) {
            startActivity(new Intent(MainMenuActivity.this, ScanHistoryActivity.class));
        } else if (position == 3){
            startActivity(new Intent(MainMenuActivity.this, SettingsActivity.class));
        }

    }

    /**
     * Asks only when camera permission is missing; the answer comes back to that activity's
     * onRequestPermissionsResult with request code 1.
     */
    public static void VerifyCameraPermissions(Activity activity) {
        // Check if we have camera permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_CAMERA,
                    REQUEST_CAMERA
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // DeviceCommunication made its receiving folder while storage was still being asked for,
        // so it is made again once storage is granted.
        if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            sys.InitializeRscvingFolder("", false);
        }
    }

    @Override
    public void onCommunicationInteraction(String connectionStatus) {
        Log.d("Communication", connectionStatus);
        // callFromCPP2 posts the work with runOnUiThread, so the views are only touched on the UI
        // thread whatever thread this listener is called on.
        callFromCPP2(connectionStatus);
    }

    private void checkConnection(final String txtStr) {
        switch (txtStr){
            case "Connected":
                enableScanning(true);
                setWifiStatus(Constants.getWifiName(getApplicationContext()));
                break;
            case "Lost connection":
                enableScanning(false);
                reconnectBtn.setVisibility(View.VISIBLE);
                setWifiStatus("Lost Connection");
                break;
            case "Connecting..":
                enableScanning(false);
                reconnectBtn.setVisibility(View.INVISIBLE);
                setWifiStatus("Connecting..");
                break;
        }
    }

    /**
     * Only items 0 and 1, the camera and quick scan, are toggled. The reconnect button is shown
     * while they are off and removed with GONE while they are on.
     */
    private void enableScanning(boolean enableMenuButtons){
        EnableListItem(0, enableMenuButtons);
        EnableListItem(1, enableMenuButtons);
        if (!enableMenuButtons){
            reconnectBtn.setVisibility(View.VISIBLE);
        }else {
            reconnectBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Every status string becomes the title. Only "Connected" and "Lost connection" change state,
     * and a lost connection restarts the channel at once rather than waiting for the reconnect
     * button.
     */
    private void callFromCPP2(final String txtStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusTxtView.setText(txtStr);
                switch (txtStr) {
                    case "Connected":
                        enableScanning(true);
                        setWifiStatus(Constants.getWifiName(getApplicationContext()));
                        break;
                    case "Lost connection":
                        enableScanning(false);
                        reStartCommChannel();
                        setWifiStatus("Lost Connection");
                        break;
                }
            }
        });

    }

    /**
     * A cancelled Timer cannot take new tasks, so the old one is cancelled and a new Timer is
     * always created.
     */
    private static void startTimer(boolean runOnce, int delay,int checkFrequency){
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask timerTask = new MyTimerTask();
        if (runOnce){
            timer.schedule(timerTask,delay);
        } else {
            timer.schedule(timerTask,delay,checkFrequency);
        }
    }

    private void cancelTimer(){
        if (timer != null) {
            timer.cancel();
            // Clearing the field lets onPause skip a second cancel, and it lets startTimer build a
            // new Timer.
            timer = null;
        }
    }


    private void connectDeviceContinuous(String deviceName) {
        ConnectNetworkName(deviceName, true, false, true);
    }

    private void connectDevice(String deviceName) {
        ConnectNetworkName(deviceName, false, true, true);
    }

    @Override
    public void ShowStatusResults() {

        // The three parts are joined with no separator into one status line. The progress dialog,
        // but only while it is showing, gets the SSID, the first part and the second part on
        // separate lines.
        String tmp = String.format("%s.. [%s]", networkInformation.NetworkStatus, networkInformation.NetworkConnected);
        String tmp2 = String.format("%s - %s - %s", networkInformation.Networktype, networkInformation.NetworkwifiEnabled, networkInformation.NetworkSERVERIP);
        String tmp3 = String.format("%s - %s - %s", networkInformation.NetworkFreq, networkInformation.NetworkLinkSpeed, networkInformation.NetworkMacAddress);
        showWifiStatus(tmp + tmp2 + tmp3);

        if (connectingProgressDialog.isShowing()) {
            tmp = networkInformation.NetworkSsId + "\n" + tmp + "\n" + tmp2;
            connectingProgressDialog.setMessage(tmp);
        }
    }

    @Override
    public void HandleSuccessfulConnection(String targetNetworkName) {
        // Messages appear only for the two configured networks; any other name is ignored.
        if (targetNetworkName.equals(settings.deviceNetworkWifi)) {
            showWifiStatus("Successful connected to device network");
        } else if (targetNetworkName.equals(settings.externalNetworkWifi)) {
            showWifiStatus("Successful connected to external network");
        }


    }

    @Override
    public void HandleChangedConnection(String oldNetworkName, String targetNetworkName) {
        // Reconnects only when the network name has actually changed. The old name is the SSID
        // as reported, quoted.
        if (!oldNetworkName.equals(StringUtils.convertToQuotedString(targetNetworkName))) {
            // For a target of Dev the quoted form is Dev wrapped in double quotes. An old name of
            // that form causes no reconnect; any other old name reconnects with the same flags
            // that connectDeviceContinuous uses.
            ConnectNetworkName(targetNetworkName, true, false, true);
        }
    }

    @Override
    public void HandleFailedConnection(String targetNetworkName) {
        // Only a failure on the device network is reported; a failure on the external network
        // produces no message.
        if (targetNetworkName.equals(settings.deviceNetworkWifi)) {

            showWifiStatus("Failed to connect to Device Wifi Network...");
        }
    }

    private void showWifiStatus(String s) {
    }

}
