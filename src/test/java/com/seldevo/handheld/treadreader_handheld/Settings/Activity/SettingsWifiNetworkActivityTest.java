package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass.WifiControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsWifiNetworkActivityTest {

    static List<ScanResult> scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            results.add(r);
        }
        return results;
    }

    /** Runs the main looper while the app's background tasks and timers work; the next screen started. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        return nextStarted(activity, 300);
    }

    static Intent nextStarted(Activity activity, int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** The Wi-Fi screen as a user opens it, with location granted and the given access points around. */
    static SettingsWifiNetworkActivity open(Intent intent, String... ssids) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan(ssids));
        WifiControl.wifi = null; // a new app process has none yet
        SettingsWifiNetworkActivity screen = Robolectric.buildActivity(SettingsWifiNetworkActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    static void tap(SettingsWifiNetworkActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.wifinetworks_recyclerview);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void tapAndEnterPassword(SettingsWifiNetworkActivity screen, String text) {
        tap(screen, 0);
        shadowOf(getMainLooper()).idle();
        AlertDialog password = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("password")).getDialog();
        ((EditText) password.findViewById(R.id.license_plate_et)).setText(text);
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // J2: the direct-mode list shows only scanner access points; refresh re-scans; a tap joins
    // one, opens the channel and the scan hub; "previous" rejoins it without a tap.
    @Test
    public void directModeJoinsScannerAndOpensScanHub() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Intent direct = new Intent(app, SettingsWifiNetworkActivity.class).putExtra("connectionMode", true);
        SettingsWifiNetworkActivity screen = open(direct, "ShopWiFi", "TreadReader_100001");
        MainMenuActivity.sys.CloseCommunicationChannel();
        RecyclerView list = screen.findViewById(R.id.wifinetworks_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());

        shadowOf(wifi).setScanResults(scan("ShopWiFi", "Treadreader_100002"));
        screen.findViewById(R.id.wifi_refresh_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());

        tap(screen, 0);
        assertEquals(CameraActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals(1, MainMenuActivity.sys.IsChannelConnected());
        int joined = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"Treadreader_100002\"", shadowOf(wifi).getWifiConfiguration(joined).SSID);

        MainMenuActivity.sys.CloseCommunicationChannel();
        SettingsWifiNetworkActivity again = open(new Intent(direct).putExtra("previousConnection", true));
        assertEquals(CameraActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertEquals(1, MainMenuActivity.sys.IsChannelConnected());

        // With the channel still up, "previous" opens the scan hub once.
        SettingsWifiNetworkActivity connected = open(new Intent(direct).putExtra("previousConnection", true));
        assertEquals(CameraActivity.class.getName(), nextStarted(connected).getComponent().getClassName());
        assertNull(nextStarted(connected, 30));
    }

    // J3: network mode lists the networks, asks the chosen one's password and joins it; with no
    // handheld at a known address the discover screen finds it and "Connect" opens the scan hub.
    // When the handheld drops, the hub reconnects to the address found (J5 in network mode).
    @Test
    public void networkModeFindsAndConnectsHandheld() throws Exception {
        System.setProperty("scanner.address", "127.0.0.1"); // the handheld answers only where Discover finds it
        try {
            findAndConnect();
        } finally {
            System.clearProperty("scanner.address");
        }
    }

    private static void findAndConnect() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent network = new Intent(app, SettingsWifiNetworkActivity.class).putExtra("connectionMode", false);
        SettingsWifiNetworkActivity screen = open(network, "ShopWiFi", "TreadReader_600001");
        MainMenuActivity.sys.CloseCommunicationChannel();
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.wifinetworks_recyclerview)).getAdapter().getItemCount());

        tapAndEnterPassword(screen, "shop-secret");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"ShopWiFi\"", joined.SSID);
        assertEquals("\"shop-secret\"", joined.preSharedKey);

        Intent discover = nextStarted(screen);
        assertEquals(NetworkDiscoverActivity.class.getName(), discover.getComponent().getClassName());
        NetworkDiscoverActivity finder = Robolectric.buildActivity(NetworkDiscoverActivity.class, discover).setup().get();
        assertEquals("ShopWiFi", ((TextView) finder.findViewById(R.id.network_name_tv)).getText().toString());
        finder.findViewById(R.id.discover_button).performClick();

        Intent found = nextStarted(finder);
        assertEquals(NetworkModeConnectionActivity.class.getName(), found.getComponent().getClassName());
        assertEquals(0, shadowOf(wifi).getActiveLockCount()); // the multicast lock went with the search

        // A connect screen left while it waits stops polling: the handheld found later opens nothing from it.
        System.setProperty("scanner.address", "elsewhere");
        ActivityController<NetworkModeConnectionActivity> left = Robolectric.buildActivity(NetworkModeConnectionActivity.class, found).setup();
        left.get().findViewById(R.id.connect_button).performClick();
        left.pause().stop().destroy();
        System.setProperty("scanner.address", "127.0.0.1");
        MainMenuActivity.sys.StartCommunicationChannel("127.0.0.1", "5000");
        assertNull(nextStarted(left.get(), 60));
        MainMenuActivity.sys.CloseCommunicationChannel();

        NetworkModeConnectionActivity connect = Robolectric.buildActivity(NetworkModeConnectionActivity.class, found).setup().get();
        assertEquals("100001", ((TextView) connect.findViewById(R.id.serial_no_txt)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) connect.findViewById(R.id.ip_address_txt)).getText().toString());
        connect.findViewById(R.id.connect_button).performClick();
        Intent hub = nextStarted(connect);
        assertEquals(CameraActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals(1, MainMenuActivity.sys.IsChannelConnected());

        Robolectric.buildActivity(CameraActivity.class, hub).setup();
        MainMenuActivity.sys.CloseCommunicationChannel();
        MainMenuActivity.sys.callFromCPP2("Lost connection");
        shadowOf(getMainLooper()).idle();
        assertEquals(1, MainMenuActivity.sys.IsChannelConnected());

        // With the channel up, Discover opens the scan hub once and searches no further.
        while (shadowOf(finder).getNextStartedActivity() != null);
        finder.findViewById(R.id.discover_button).performClick();
        assertEquals(CameraActivity.class.getName(), nextStarted(finder).getComponent().getClassName());
        assertNull(nextStarted(finder, 30));
    }

    // J2/J3: a join that never completes (wrong password, network out of range) ends in "Failed To
    // connect" instead of a progress dialog that stays; network mode's "previous" with no stored
    // password joins nothing rather than trying the password "null".
    @Test
    public void joinThatNeverCompletesReportsFailure() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Intent network = new Intent(app, SettingsWifiNetworkActivity.class).putExtra("connectionMode", false);
        app.getSharedPreferences(ConnectionModeActivity.PREVIOUS_CONNECTION_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ConnectionModeActivity.networkSSIDKey, "ShopWiFi").apply();
        open(new Intent(network).putExtra("previousConnection", true), "ShopWiFi");
        assertNull(shadowOf(wifi).getLastEnabledNetwork());

        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        System.setProperty("scanner.address", "127.0.0.1"); // not where direct mode looks for the handheld
        try {
            MainMenuActivity.sys.CloseCommunicationChannel();
            SettingsWifiNetworkActivity screen = open(network, "ShopWiFi");
            tapAndEnterPassword(screen, "wrong-secret");
            connectivity.setActiveNetworkInfo(null); // the join began but never completes
            assertFailed(screen);
            ShadowToast.reset();
            screen = open(new Intent(network).putExtra("connectionMode", true), "TreadReader_100001");
            tap(screen, 0);
            connectivity.setActiveNetworkInfo(null);
            assertFailed(screen);
        } finally {
            System.clearProperty("scanner.address");
        }
    }

    /** Waits for the failure message; the connecting dialog is gone and no next screen opened. */
    private static void assertFailed(Activity screen) throws InterruptedException {
        for (int i = 0; i < 1200 && !"Failed To connect".equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals("Failed To connect", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // J4: Settings' network-mode row lists the networks; the chosen one and its password go to the
    // handheld (station mode), and the restart screen schedules the app's relaunch and ends it.
    @Test
    public void stationModeSendsNetworkToHandheldAndRestarts() throws Exception {
        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        for (int i = 0; i < 100 && settings.findViewById(R.id.settings_items_list_linearLayout_network_mode) == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        settings.findViewById(R.id.settings_items_list_linearLayout_network_mode).performClick();
        SettingsWifiNetworkActivity screen = open(shadowOf(settings).getNextStartedActivity(), "ShopWiFi");
        tapAndEnterPassword(screen, "shop-secret");

        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        RestartActivity restarter = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        assertEquals("SSID:ShopWiFi", ((TextView) restarter.findViewById(R.id.network_txt)).getText().toString());
        restarter.findViewById(R.id.restart_button).performClick();
        AlarmManager alarms = (AlarmManager) restarter.getSystemService(Context.ALARM_SERVICE);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainMenuActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
