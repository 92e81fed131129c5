/*
 * Runs a full car scan against a local communication channel, then checks that rescanning one tyre
 * from the report grid replaces only that tyre's depths. Scanner readings come from a temporary
 * file named in a system property. The channel is opened through the static MainMenuActivity.sys
 * once the main menu has been set up. Each activity is built by hand from the intent the previous
 * one started: scan, report, rescan, then the final report. The await and collect helpers come
 * from RealLiveScanActivityTest; await waits for a condition, and collect gathers the grid's texts
 * in order.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.LiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivityTest.await;
import static com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivityTest.collect;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanCompleteGridFragmentTest {

    // J16: after a car scan the user taps the front right tyre in the report grid, rescans it,
    // and the new report shows its new depths beside the other three.
    @Test
    public void tappedTyreIsRescannedIntoTheReport() throws Exception {
        File input = File.createTempFile("scanner", ".txt");
        // Five rows of four depths. Four rows feed the first scan, and the fifth, starting with
        // 3.6, is what the rescan is expected to show for Front Right.
        Files.write(input.toPath(), "5.2,4.8,4.9,5.1\n2.1,2.5,2.4,2.2\n6.4,6.1,6.2,6.3\n1.2,1.4,1.5,1.3\n3.6,3.4,3.5,3.7\n".getBytes());
        // System properties stay set for the rest of the test JVM, so later tests see this path
        // unless they set their own.
        System.setProperty("scanner.input", input.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Called after the main menu has been set up; the await below holds until
        // IsChannelConnected returns 1.
        MainMenuActivity.sys.StartCommunicationChannel("127.0.0.1", "5000");
        await(() -> MainMenuActivity.sys.IsChannelConnected() == 1);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), RealLiveScanActivity.class)
                .putExtra(RealLiveScanActivity.RegNumExtras, "RE12SCN").putExtra(RealLiveScanActivity.ContiExtras, "{}");
        final RealLiveScanActivity scan = Robolectric.buildActivity(RealLiveScanActivity.class, start).setup().get();
        // One pass per tyre. Next is pressed only once the result panel is visible and the
        // received file name ends with the current tyre location plus .obj, so each tyre's data
        // has arrived before moving on.
        for (int t = 0; t < 4; t++) {
            await(() -> scan.findViewById(R.id.container4).getVisibility() == View.VISIBLE && scan.getCurrentReceivecImgPath() != null
                    && scan.getCurrentReceivecImgPath().endsWith(LiveScanActivity.getCurrentTyreLoc() + ".obj"));
            scan.findViewById(R.id.next_fab).performClick();
            shadowOf(getMainLooper()).idle();
        }
        // Advances the main looper clock by one second so delayed posts run before the started
        // intent is taken.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();

        GridView grid = report.findViewById(R.id.scan_complete_grid);
        // Grid position 1 is Front Right, as the second label in the expected list shows; the
        // click passes that child view and position to the grid's item listener.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        final RealLiveScanActivity rescan = Robolectric.buildActivity(RealLiveScanActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        // The rescan is begun with the retry button, and the wait holds until the first result
        // reads 3.6, the fifth row's first depth.
        rescan.findViewById(R.id.retry_fab).performClick();
        await(() -> rescan.findViewById(R.id.container4).getVisibility() == View.VISIBLE
                && "3.6".contentEquals(((TextView) rescan.findViewById(R.id.livescan_scanresultss_result1)).getText()));
        rescan.findViewById(R.id.next_fab).performClick();

        // Built from the intent the rescan started, so it carries the four tyres after the
        // replacement.
        Activity rescanned = Robolectric.buildActivity(ReportActivity.class, shadowOf(rescan).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(rescanned.findViewById(R.id.scan_complete_grid), texts);
        // Front Right now holds the fifth row's depths, while the other three tyres keep the
        // values from the first scan.
        assertEquals(Arrays.asList("Front Left", "5.1   4.9   4.8   5.2", "Front Right", "3.6   3.4   3.5   3.7",
                "Rear Left", "2.2   2.4   2.5   2.1", "Rear Right", "6.4   6.1   6.2   6.3"), texts);
    }
}
