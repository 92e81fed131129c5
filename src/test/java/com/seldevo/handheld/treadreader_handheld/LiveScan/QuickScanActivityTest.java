/*
 * Robolectric test of the single-tyre quick scan. A scanner input file of four reading lines is
 * consumed in order. The first two are read by QuickScanActivity, opened from the CameraActivity
 * hub's single-scan tab. The last two are read by RealQuickScanActivity, built directly. Static
 * state is shared with other tests: MainMenuActivity.sys,
 * RealLiveScanActivity.currentWorkingFolder and the Constants send-start flag. The results helper
 * reads the visible depth fields.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickScanActivityTest {

    // J13: the scan hub's single-scan tab opens the quick scan, which scans one tyre and shows its
    // depths; New Scan scans the next one. RealQuickScanActivity scans the same way.
    @Test
    public void quickScanShowsEachTyreAndNewScanScansAgain() throws Exception {
        File input = File.createTempFile("scanner", ".txt");
        // The lines hold four, four, three and three values; only fields with a value are visible,
        // so the last two tyres show three depths.
        Files.write(input.toPath(), "5.2,4.8,4.9,5.1\n1.2,1.4,1.5,1.3\n3.3,3.1,3.2\n4.4,4.2,4.3\n".getBytes());
        System.setProperty("scanner.input", input.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An empty car scan folder, set as the working folder, lets the test check that the quick
        // scan writes nothing into it.
        File carScan = new File(RuntimeEnvironment.getApplication().getFilesDir(), "AB12CDE_20240501_100000");
        assertTrue(carScan.mkdirs());
        RealLiveScanActivity.currentWorkingFolder = carScan.getPath(); // the last car scan's folder
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity.sys.StartCommunicationChannel("127.0.0.1", "5000");
        await(() -> "Connected".equals(MainMenuActivity.sys.statusTitleString));
        CameraActivity hub = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // getSendStartCommand turning true is awaited before the tab is used, so the quick scan's
        // Start is sent.
        await(Constants::getSendStartCommand);

        hub.findViewById(R.id.tab_single_scan).performClick();
        // The quick scan is built from the intent the hub started, with the extras the tab click
        // put on it.
        final QuickScanActivity quick = Robolectric.buildActivity(QuickScanActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        await(() -> "5.2 4.8 4.9 5.1".equals(results(quick)) && quick.findViewById(R.id.container4).getVisibility() == View.VISIBLE);
        // its render is kept beside its own raw file, not in the car scan's folder
        assertTrue(new File(new File(quick.getCurrentReceivecImgPath()).getParent(), "ScanFrontRight.png").exists());
        assertFalse(new File(carScan, "ScanFrontRight.png").exists());

        quick.findViewById(R.id.quickscan_decision_newscan).performClick();
        // New Scan takes the second input line; container4 showing again marks the next reading as
        // finished.
        await(() -> "1.2 1.4 1.5 1.3".equals(results(quick)) && quick.findViewById(R.id.container4).getVisibility() == View.VISIBLE);

        final RealQuickScanActivity real = Robolectric.buildActivity(RealQuickScanActivity.class).setup().get();
        // The send-start flag must be true again before New Scan, or the second Start would not go
        // out.
        await(() -> "3.3 3.1 3.2".equals(results(real)) && Constants.getSendStartCommand());
        real.findViewById(R.id.quickscan_decision_newscan).performClick();
        await(() -> "4.4 4.2 4.3".equals(results(real)));
    }

    /**
     * Joins the visible fields among result1 to result6 with single spaces and skips hidden ones.
     * For example, visible 5.2, 4.8, 4.9 and 5.1 give "5.2 4.8 4.9 5.1".
     */
    private static String results(Activity a) {
        StringBuilder s = new StringBuilder();
        int[] ids = {R.id.livescan_scanresultss_result1, R.id.livescan_scanresultss_result2, R.id.livescan_scanresultss_result3,
                R.id.livescan_scanresultss_result4, R.id.livescan_scanresultss_result5, R.id.livescan_scanresultss_result6};
        for (int id : ids) {
            TextView v = a.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) s.append(s.length() > 0 ? " " : "").append(v.getText());
        }
        return s.toString();
    }

    /**
     * Up to 500 rounds of 20 ms, idling the main looper each time; assertTrue fails the test if
     * the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
