package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.BaseActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivity;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivityTest;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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
        final RealLiveScanActivity scan = startCarScan("5.2,4.8,4.9,5.1\n2.1,2.5,2.4,2.2\n6.4,6.1,6.2,6.3\n1.2,1.4,1.5,1.3\n");

        String[] shown = {"5.1 4.9 4.8 5.2", "2.2 2.4 2.5 2.1", "6.4 6.1 6.2 6.3", "1.2 1.4 1.5 1.3"};
        int[] colour = {Color.GREEN, Color.parseColor("#FFb910"), Color.GREEN, Color.RED}; // against the summer limits 1.6 / 3.0
        scanFourTyres(scan, shown, colour);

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

    // Readings are whole values in mm: 10.0 is a depth, a tyre read with the scanner's error value
    // 99.0 is unreadable (N/A, Fail) and saved as such, and inch mode converts only what it shows,
    // coloured against the mm limits, on the scan screen and in the report.
    // The record carries the time the scan's folder is named by, even when the scan's start runs
    // into the next second (as a slow first database open does).
    @Test
    public void readingsStayInMmAndTheRecordHasTheScansTime() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("generalPreferences", 0).edit().putBoolean("mmKey", false).commit();
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("RealLiveScan Folder: /")) { // between naming the scan and opening its record
                    try {
                        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        final RealLiveScanActivity scan;
        try {
            scan = startCarScan("9.8,10.0,9.9,9.7\n4.1,99.0,4.3,4.2\n2.6,2.7,2.8,2.9\n6.5,6.3,6.4,6.2\n");
        } finally {
            ShadowLog.stream = null;
        }

        String[] shown = {"12/32 12/32 12/32 12/32", "N/A N/A N/A N/A", "3/32 3/32 3/32 3/32", "8/32 7/32 8/32 7/32"};
        int[] colour = {Color.GREEN, Color.RED, Color.parseColor("#FFb910"), Color.GREEN};
        scanFourTyres(scan, shown, colour);

        VehicleScan saved = new SqlResults(scan).getSpecificScan("AB12CDE", RealLiveScanActivity.dateTime);
        assertEquals("[9.7, 9.9, 10.0, 9.8]", saved.getTyreScan("front_left")._results.toString());
        assertEquals("[0.0, 0.0, 0.0, 0.0]", saved.getTyreScan("rear_left")._results.toString());
        assertEquals("2.6", saved.getTyreScan("rear_right")._minResult);
        assertEquals("[6.5, 6.3, 6.4, 6.2]", saved.getTyreScan("front_right")._results.toString());

        Activity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        List<String> texts = new ArrayList<>();
        collect(report.findViewById(R.id.scan_complete_grid), texts);
        assertEquals(Arrays.asList("Front Left", "12/32    12/32    13/32    12/32", "Front Right", "8/32    8/32    8/32    8/32",
                "Rear Left", "N/A", "Rear Right", "3/32    3/32    4/32    4/32"), texts);
        String xml = ReportActivityTest.xml();
        assertTrue(xml, xml.contains("<depths d1=\"N/A\" result=\"Fail\""));

        ScanHistoryActivity history = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        ((RecyclerView) history.findViewById(R.id.mainmenu_recycler_view)).getChildAt(0).performClick();
        report = Robolectric.buildActivity(ReportActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
        texts.clear();
        collect(report.findViewById(R.id.scan_complete_grid), texts);
        assertEquals(Arrays.asList("Front Left", "12/32    12/32    13/32    12/32", "Front Right", "8/32    8/32    8/32    8/32"),
                texts.subList(0, 4)); // opened again from History
    }

    // A front left tyre read with six values shows all six and is logged with the front left code.
    @Test
    public void frontLeftShowsSixDepthsAndIsLoggedAsFrontLeft() throws Exception {
        final RealLiveScanActivity scan = startCarScan("5.2,4.8,4.9,5.1,5.0,4.7\n");
        await(() -> scan.getCurrentReceivecImgPath() != null && scan.getCurrentReceivecImgPath().endsWith("FrontLeft.obj")
                && scan.findViewById(R.id.container4).getVisibility() == View.VISIBLE);
        assertEquals("4.7 5.0 5.1 4.9 4.8 5.2", results(scan, Color.GREEN));
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "tread_depths.txt").toPath()));
        assertTrue(log, log.contains("\nAB12CDE,0,5.2,4.8,4.9,5.1,5.0,4.7,"));
    }

    /** A car scan started from the scan hub, with the scanner connected and reading the given tyres. */
    private static RealLiveScanActivity startCarScan(String tyres) throws Exception {
        File input = File.createTempFile("scanner", ".txt");
        Files.write(input.toPath(), tyres.getBytes());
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
        return Robolectric.buildActivity(RealLiveScanActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
    }

    /** Scans the four tyres in the default order, checking what each shows, and moves on after each. */
    private static void scanFourTyres(final RealLiveScanActivity scan, String[] shown, int[] colour) throws Exception {
        String[] tyres = {"FrontLeft", "RearLeft", "RearRight", "FrontRight"};
        for (int t = 0; t < 4; t++) {
            final String tyre = tyres[t];
            await(() -> tyre.equals(LiveScanActivity.getCurrentTyreLoc())
                    && scan.getCurrentReceivecImgPath() != null && scan.getCurrentReceivecImgPath().endsWith(tyre + ".obj")
                    && scan.findViewById(R.id.container4).getVisibility() == View.VISIBLE);
            assertEquals(shown[t], results(scan, colour[t]));
            Thread.sleep(1000); // saved tyres are keyed by the second they were added: each gets its own
            scan.findViewById(R.id.next_fab).performClick();
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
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
