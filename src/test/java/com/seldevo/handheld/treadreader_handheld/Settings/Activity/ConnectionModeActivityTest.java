package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionModeActivityTest {

    // J1: choosing direct mode opens the Wi-Fi network screen in direct mode.
    @Test
    public void directChoiceOpensWifiNetworkScreen() {
        ConnectionModeActivity activity = Robolectric.buildActivity(ConnectionModeActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.connection_mode_grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsWifiNetworkActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(ConnectionModeActivity.CONNECTION_EXTRAS, false));
        SettingsWifiNetworkActivity wifi = Robolectric.buildActivity(SettingsWifiNetworkActivity.class, next).setup().get();
        assertNotNull(((RecyclerView) wifi.findViewById(R.id.wifinetworks_recyclerview)).getAdapter());
    }
}
