package com.seldevo.handheld.treadreader_handheld.MainMenu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass.NetworkConnectionStatus;
import com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass.WifiControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    // The minimum tread saved for a tyre: depths compare as numbers, not as text.
    @Test
    public void getMinComparesDepthsAsNumbers() {
        assertEquals("9.5", MainMenuActivity.getMin(Arrays.asList("10.2", "9.5", "11.0")));
    }

    // With storage granted but not the camera, the camera is asked for.
    @Test
    public void cameraIsRequestedWhenOnlyStorageIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainMenuActivity.VerifyCameraPermissions(activity);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    // J5: when the middleware reports "Lost connection" the main menu reopens the channel; its
    // reconnect button and status title reopen it too; a live scan retries on its timer.
    @Test
    public void lostConnectionIsReconnected() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        final TextView status = main.findViewById(R.id.statustitle_txtview);
        final View reconnect = main.findViewById(R.id.reconnectBtn);

        lose();
        await(() -> "Connected".equals(status.getText().toString()) && reconnect.getVisibility() == View.GONE);
        assertEquals(1, MainMenuActivity.sys.IsChannelConnected());

        MainMenuActivity.sys.CloseCommunicationChannel();
        reconnect.performClick();
        assertEquals(1, MainMenuActivity.sys.IsChannelConnected());
        MainMenuActivity.sys.CloseCommunicationChannel();
        status.performClick();
        assertEquals(1, MainMenuActivity.sys.IsChannelConnected());

        final RealLiveScanActivity scan = Robolectric.buildActivity(RealLiveScanActivity.class,
                new Intent().putExtra(RealLiveScanActivity.RegNumExtras, "AB12CDE").putExtra(RealLiveScanActivity.ContiExtras, "{}"))
                .setup().get();
        lose();
        assertEquals("Lost Connection", ((TextView) scan.findViewById(R.id.wifi_status_txt)).getText().toString());
        await(() -> MainMenuActivity.sys.IsChannelConnected() == 1);
    }

    // The scan row: a long press while it is disabled, then "Connected" enables it, and it takes
    // taps again; a tap while the list is being updated is ignored.
    @Test
    public void scanRowTakesTapsOnceEnabled() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        RecyclerView list = main.findViewById(R.id.mainmenu_recycler_view);
        list.setItemAnimator(null); // the row keeps its view when it changes
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.performLongClick();

        MainMenuActivity.sys.callFromCPP2("Connected");
        shadowOf(getMainLooper()).idle();
        row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(row.isEnabled());

        list.getAdapter().notifyDataSetChanged();
        row.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // J6: with a device SSID set the main menu joins it; once the phone is on it (the SSID is
    // reported quoted) the join counts as made.
    @Test
    public void deviceWifiJoinIsSeenAsMade() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"mFilter", "wifi"}) { // kept from an earlier test's Application
            Field f = WifiControl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_wifiControl_deviceWifi), "TreadReader_12").commit();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration device = new WifiConfiguration();
        device.SSID = "\"TreadReader_12\"";
        wifi.addNetwork(device);
        Robolectric.buildActivity(MainMenuActivity.class).setup();

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("TreadReader_12");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(getMainLooper()).idle();
        assertEquals(NetworkConnectionStatus.AlreadyConnected, WifiControl.currentNetworkConnStatus);
    }

    /** The scanner drops off: the channel closes and the middleware tells the screen in front. */
    private static void lose() {
        MainMenuActivity.sys.CloseCommunicationChannel();
        MainMenuActivity.sys.callFromCPP2("Lost connection");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
