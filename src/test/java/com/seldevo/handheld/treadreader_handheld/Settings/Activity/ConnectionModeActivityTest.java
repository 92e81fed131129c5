/*
 * Robolectric tests of the connection-mode grid. Clicking cell 0 must start the Wi-Fi network
 * screen with the mode extra set to true. Built from that intent, the screen must list one of two
 * faked access points. A second test checks that a recycled cell view is rebound to its new
 * position's text.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.wifi_basic_sendreceive_WifiControlClass.WifiControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionModeActivityTest {

    // J1: choosing direct mode opens the network screen listing only the handhelds in range.
    @Test
    public void directChoiceOpensWifiNetworkScreen() {
        // The permission is granted before any activity is built, so both screens below already
        // see it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // There are two faked access points and only one has the handheld's name prefix. The count
        // of 1 asserted later therefore needs the screen to drop the other.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("TreadReader_5", "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2412),
                ShadowScanResult.newInstance("HomeWifi", "00:11:22:33:44:66", "[WPA2-PSK]", -50, 2412)));
        WifiControl.wifi = null; // static, may still hold an earlier test's manager

        ConnectionModeActivity activity = Robolectric.buildActivity(ConnectionModeActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.connection_mode_grid);
        // The clicked view comes straight from the adapter for position 0, the cell this test
        // treats as direct mode.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        // This returns null if no activity was started, so the next line would throw instead of
        // failing an assertion.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsWifiNetworkActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so this passes only if the grid put the extra in as true.
        assertTrue(next.getBooleanExtra(ConnectionModeActivity.CONNECTION_EXTRAS, false));
        // The screen is built from the recorded intent so it sees the same extras the grid set.
        SettingsWifiNetworkActivity screen = Robolectric.buildActivity(SettingsWifiNetworkActivity.class, next).setup().get();
        // The scan supplied 2 results, and only the one with the handheld's name prefix is
        // expected to stay.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.wifinetworks_recyclerview)).getAdapter().getItemCount());
    }

    // J1: a grid cell reused for another position shows that position's mode.
    @Test
    public void reusedCellShowsItsOwnMode() {
        ConnectionModeActivity activity = Robolectric.buildActivity(ConnectionModeActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.connection_mode_grid);
        // Position 0's view is passed as convertView for position 1. The adapter must replace the
        // label and not keep the text of position 0.
        View cell = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals(activity.getString(R.string.connection_mode_network),
                ((TextView) cell.findViewById(R.id.connection_mode_text)).getText().toString());
    }
}
