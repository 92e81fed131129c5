package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsWifiNetworkActivityTest {

    private static List<ScanResult> scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            results.add(r);
        }
        return results;
    }

    private static Intent waitForStart(ShadowActivity shadow) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            Intent next = shadow.getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    // J2: the direct-mode list shows only scanner access points; a tap joins one, opens the
    // channel and the scan hub; "previous" rejoins it; refresh re-scans.
    @Test
    public void directModeJoinsScannerAndOpensScanHub() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(scan("ShopWiFi", "TreadReader_100001"));
        WifiControl.wifi = null;

        Intent intent = new Intent(app, SettingsWifiNetworkActivity.class).putExtra("connectionMode", true);
        SettingsWifiNetworkActivity screen = Robolectric.buildActivity(SettingsWifiNetworkActivity.class, intent).setup().get();
        MainMenuActivity.sys.CloseCommunicationChannel();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.wifinetworks_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        System.out.println(((TextView) screen.findViewById(R.id.networks_found_txt)).getText());
        shadowOf(wifi).setScanResults(scan("ShopWiFi", "TreadReader_100001", "Treadreader_100002"));
        screen.findViewById(R.id.wifi_refresh_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = waitForStart(shadowOf(screen));
        assertNotNull(next);
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, MainMenuActivity.sys.IsChannelConnected());
        System.out.println(shadowOf(wifi).getLastEnabledNetwork());
    }
}
