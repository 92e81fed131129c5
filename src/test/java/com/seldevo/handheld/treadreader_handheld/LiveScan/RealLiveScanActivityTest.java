package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.BaseActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivity;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;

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
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealLiveScanActivityTest {

    // J11: the scanner reads one tyre per Start; its depths reach the screen, the saved scan and
    // the report, tyre by tyre in the default order (front left, then anticlockwise).
    @Test
    public void fourTyreScanSavesDepthsAndOpensReport() throws Exception {
        File input = File.createTempFile("scanner", ".txt");
        Files.write(input.toPath(), "5.2,4.8,4.9,5.1\n2.1,2.5,2.4,2.2\n6.4,6.1,6.2,6.3\n1.2,1.4,1.5,1.3\n".getBytes());
        System.setProperty("scanner.input", input.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // As in a fresh app: no battery reading yet and no scanner on the channel (earlier tests leave both).
        BaseActivity.batteryLevel = "";
        if (MainMenuActivity.sys != null) MainMenuActivity.sys.CloseCommunicationChannel();
        final CameraActivity hub = Robolectric.buildActivity(CameraActivity.class).setup().get();
        await(Constants::getSendStartCommand); // the hub's battery check on opening, with no scanner, is over
        MainMenuActivity.sys.StartCommunicationChannel("127.0.0.1", "5000");
        // "Connected" makes the hub read the battery; until that is over the scan's Start is not sent.
        await(() -> BaseActivity.batteryLevel.matches("\\d+")
                && ((TextView) hub.findViewById(R.id.battery_status_txt)).getText().toString().matches("\\d+%"));

        ((EditText) hub.findViewById(R.id.carcamera_registration_et)).setText("AB12CDE");
        ((EditText) hub.findViewById(R.id.carcamera_name_et)).setText("Jo Bloggs");
        hub.findViewById(R.id.carcamera_start_button).performClick();
        final RealLiveScanActivity scan = Robolectric.buildActivity(RealLiveScanActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();

        String[] tyres = {"FrontLeft", "RearLeft", "RearRight", "FrontRight"};
        String[] shown = {"5.1 4.9 4.8 5.2", "2.2 2.4 2.5 2.1", "6.4 6.1 6.2 6.3", "1.2 1.4 1.5 1.3"};
        int[] colour = {Color.GREEN, Color.parseColor("#FFb910"), Color.GREEN, Color.RED}; // against the summer limits 1.6 / 3.0
        for (int t = 0; t < 4; t++) {
            final String tyre = tyres[t];
            await(() -> tyre.equals(LiveScanActivity.getCurrentTyreLoc())
                    && scan.getCurrentReceivecImgPath() != null && scan.getCurrentReceivecImgPath().endsWith(tyre + ".obj")
                    && scan.findViewById(R.id.container4).getVisibility() == View.VISIBLE);
            assertEquals(shown[t], results(scan, colour[t]));
            // Saved tyres are keyed by the second they were added: front left and front right, read back below, get their own.
            if (t == 1 || t == 3) Thread.sleep(1000);
            scan.findViewById(R.id.next_fab).performClick();
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        VehicleScan saved = new SqlResults(scan).LoadVehicleScanSqlByRegNumber("AB12CDE").get(0);
        assertEquals("[5.1, 4.9, 4.8, 5.2]", saved.getTyreScan("front_left")._results.toString());
        assertEquals("1.2", saved.getTyreScan("front_right")._minResult);
        assertTrue(saved.getCustomerMeta().contains("Jo Bloggs"));
        assertTrue(new File(RealLiveScanActivity.currentWorkingFolder, "ScanRearLeft.png").exists());

        Intent reportIntent = shadowOf(scan).getNextStartedActivity();
        Activity report = Robolectric.buildActivity(ReportActivity.class, reportIntent).setup().get();
        List<String> texts = new ArrayList<>();
        collect(report.findViewById(R.id.scan_complete_grid), texts);
        assertEquals(Arrays.asList("Front Left", "5.1   4.9   4.8   5.2", "Front Right", "1.2   1.4   1.5   1.3",
                "Rear Left", "2.2   2.4   2.5   2.1", "Rear Right", "6.4   6.1   6.2   6.3"), texts);
    }

    private static String results(Activity a, int colour) {
        StringBuilder s = new StringBuilder();
        int[] ids = {R.id.livescan_scanresultss_result1, R.id.livescan_scanresultss_result2, R.id.livescan_scanresultss_result3,
                R.id.livescan_scanresultss_result4, R.id.livescan_scanresultss_result5, R.id.livescan_scanresultss_result6};
        for (int id : ids) {
            TextView v = a.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) {
                s.append(s.length() > 0 ? " " : "").append(v.getText());
                assertEquals(colour, v.getCurrentTextColor());
            }
        }
        return s.toString();
    }

    /** Every text under v, in order (shared with the rescan test). */
    public static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
