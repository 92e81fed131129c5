/*
 * Sets the scan order through the settings screens, then checks that a live scan fed from a
 * scanner input file shows the front right tyre first and the rear right one next. The direction
 * and first tyre chosen in NewScanDetailsActivity must still hold when RealLiveScanActivity is
 * built later. The communication channel must be connected before the scan screen exists.
 */
package com.seldevo.handheld.treadreader_handheld.NewScanDetails;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewScanDetailsActivityTest {

    // J14: in the scan settings the user picks clockwise and the front right tyre; the next car
    // scan starts at the front right and goes on clockwise to the rear right.
    @Test
    public void chosenDirectionAndFirstTyreOrderTheCarScan() throws Exception {
        // The temp file holds two lines of four comma-separated depths, and the scanner.input
        // property is set to its path before the channel is started.
        File input = File.createTempFile("scanner", ".txt");
        Files.write(input.toPath(), "5.2,4.8,4.9,5.1\n2.1,2.5,2.4,2.2\n".getBytes());
        System.setProperty("scanner.input", input.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        NewSettingsActivity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_items_list_linearLayout_scan_settings).performClick();
        // The details screen is built from the intent that the settings item's click started, so
        // it receives the extras the app itself passes.
        NewScanDetailsActivity details = Robolectric.buildActivity(NewScanDetailsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        details.findViewById(R.id.newscan_direction_cloclwiseimg).performClick();
        details.findViewById(R.id.newscan_tyrechoose_fr).performClick();

        MainMenuActivity.sys.StartCommunicationChannel("127.0.0.1", "5000");
        await(() -> MainMenuActivity.sys.IsChannelConnected() == 1);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RealLiveScanActivity.class)
                .putExtra(RealLiveScanActivity.RegNumExtras, "OR12DER").putExtra(RealLiveScanActivity.ContiExtras, "{}");
        final RealLiveScanActivity scan = Robolectric.buildActivity(RealLiveScanActivity.class, start).setup().get();
        TextView tyre = scan.findViewById(R.id.livescan_tyrechoose_titletyrelocation);
        // Both the visible result container and an image path ending in FrontRight.obj are
        // required, so the title is read only after the first tyre's result has arrived.
        await(() -> scan.findViewById(R.id.container4).getVisibility() == View.VISIBLE
                && scan.getCurrentReceivecImgPath() != null && scan.getCurrentReceivecImgPath().endsWith("FrontRight.obj"));
        assertEquals("Front Right", tyre.getText().toString());

        // With clockwise chosen and front right first, the tyre after front right must be rear
        // right.
        scan.findViewById(R.id.next_fab).performClick();
        await(() -> scan.findViewById(R.id.container4).getVisibility() == View.VISIBLE
                && scan.getCurrentReceivecImgPath().endsWith("RearRight.obj"));
        assertEquals("Rear Right", tyre.getText().toString());
    }

    /**
     * Idles the main looper and sleeps 20 ms up to 500 times, about ten seconds, then asserts the
     * condition, so a timeout fails the test instead of passing it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
