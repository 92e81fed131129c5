package com.seldevo.handheld.treadreader_handheld.MainMenu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
