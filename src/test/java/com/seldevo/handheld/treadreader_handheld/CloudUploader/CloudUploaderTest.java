/*
 * Robolectric tests that save a scan with SqlResults and push it through the CloudUploader
 * singleton to the CloudStandIn rule, which keeps one folder per scan it accepts. Each test first
 * logs in and waits until the static CloudUploader.isLoggedIn turns true, then starts uploads and
 * polls updateRemainingScansCount until it reaches the expected backlog. The tests share the app's
 * files directory, its database and the uploader's static login state, so each one relies on a
 * fresh Robolectric application. The saveScan helper builds the same AB12CDE record every time,
 * with four tyres keyed one second apart.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivity;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleDbHandler;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudUploaderTest {
    /**
     * The rule's scans folder is read after each upload: its count of child folders is the number
     * of scans the server has stored.
     */
    @Rule
    public final CloudStandIn cloud = new CloudStandIn();

    @Test
    public void savedScanLandsInTheCloudOnceAndIsMarkedUploaded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // These bytes are written beside the scan and later compared byte for byte with the file
        // the server stored, so the image goes up unaltered.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
        Files.write(new File(app.getFilesDir(), "ScanFrontLeft.png").toPath(), png);
        SqlResults db = saveScan(app);

        final CloudUploader uploader = CloudUploader.get();
        // Login runs asynchronously, so nothing is uploaded until the idleUntil below sees
        // isLoggedIn set.
        uploader.login(CloudStandIn.EMAIL, CloudStandIn.PASSWORD, null);
        idleUntil(() -> CloudUploader.isLoggedIn);
        uploader.uploadScans();
        // A remaining count of 0 is the only completion signal the uploader gives, so the test
        // polls it instead of waiting for a callback.
        idleUntil(() -> uploader.updateRemainingScansCount() == 0);
        File[] stored = cloud.scans.toFile().listFiles();
        assertEquals(1, stored.length);
        // fields.json carries the record's fields; finding the registration there ties the stored
        // folder to this scan.
        assertTrue(new String(Files.readAllBytes(new File(stored[0], "fields.json").toPath())).contains("AB12CDE"));
        assertArrayEquals(png, Files.readAllBytes(new File(stored[0], "ScanFrontLeft.png").toPath()));

        // Saved again, the same scan is sent by the periodic job, which ends as it has queued it; the
        // server refuses it as a duplicate and it is still marked uploaded.
        db.updateScan(db.LoadVehicleScanSqlByRegNumber("AB12CDE").get(0));
        // Saving the loaded record again puts it back in the backlog, which takes the count from 0
        // to 1.
        assertEquals(1, uploader.updateRemainingScansCount());
        // The job gets null parameters; a false return tells JobService that no jobFinished call
        // will follow.
        assertFalse(Robolectric.setupService(CloudUploaderService.class).onStartJob(null));
        idleUntil(() -> uploader.updateRemainingScansCount() == 0);
        // Still one folder: the resent scan did not create a second entry.
        assertEquals(1, cloud.scans.toFile().listFiles().length);
    }

    // "Finish and upload" on the report, on the scanner's Wi-Fi: the app drops that network, waits
    // for the Internet, uploads the saved scan and opens the main menu.
    @Test
    public void finishAndUploadFromReportLeavesScannerWifiThenUploads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        saveScan(app);
        CloudUploader.get().login(CloudStandIn.EMAIL, CloudStandIn.PASSWORD, null);
        idleUntil(() -> CloudUploader.isLoggedIn);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration scanner = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes, while the WifiInfo below holds it
        // bare.
        scanner.SSID = "\"Treadreader_100001\"";
        // The id that addNetwork returns is the handle the test later uses to see that the
        // configuration was removed.
        final int id = wifi.addNetwork(scanner);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Treadreader_100001");
        // Giving the connection info the same network id makes the current connection that
        // configuration.
        shadowOf(info).setNetworkId(id);
        shadowOf(wifi).setConnectionInfo(info);

        RealLiveScanActivity.currentWorkingFolder = app.getFilesDir().getPath(); // where the scan left its files
        RealLiveScanActivity.dateTime = null; // no car scan was started in this process
        Intent scanned = new Intent().putExtra("regNum", "AB12CDE");
        // Each position extra (flTyre, frTyre, rlTyre, rrTyre) gets its own Tyre, with the loop
        // index passed as its first argument.
        for (int i = 0; i < 4; i++) {
            scanned.putExtra(new String[]{"flTyre", "frTyre", "rlTyre", "rrTyre"}[i], new Tyre(i, 3.1, "3.1        4.2", null, null, null, 0, 0, null));
        }
        final ReportActivity report = Robolectric.buildActivity(ReportActivity.class, scanned).setup().get();
        shadowOf(report).clearNextStartedActivities(); // the permission prompts at start
        // The upload button opens a confirmation dialog; only its positive button starts the work.
        report.findViewById(R.id.upload_to_treadmanager).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getWifiConfiguration returns null once the app has removed the network with this id.
        idleUntil(() -> shadowOf(wifi).getWifiConfiguration(id) == null);
        shadowOf(info).setSSID("HomeWiFi"); // the phone is back on its own network
        // The SSID has already changed to another network, so the awaited activity start shows
        // that the app waited for that change before leaving the report.
        idleUntil(() -> shadowOf(report).peekNextStartedActivity() != null);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        // The upload continues after the main menu opens, so the backlog is polled on its own.
        idleUntil(() -> CloudUploader.get().updateRemainingScansCount() == 0);
        assertEquals(1, cloud.scans.toFile().listFiles().length);
    }

    // A mileage typed as "12,000" cannot be sent as a number: that upload fails in its worker,
    // which lives on (an exception escaping it would end the app), and the next scan still goes.
    @Test
    public void scanThatCannotBeSentFailsWithoutEscapingItsWorker() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This record has an earlier time and its own registration, so it is a separate pending
        // scan next to the one saveScan adds.
        VehicleScan bad = new VehicleScan("2024-04-30 09:00:00", "XY34ZZZ");
        bad.setTyreScan("front_left", new TyreScan("2024-04-30 09:00:00", "XY34ZZZ", "front_left",
                Arrays.asList("3.1", "4.2"), "3.1", null, "", "", "", 0));
        bad.setThresholds(1.6, 3.0, 3.0, 4.5, 1.0, 1.0, 1.0);
        bad.setCustomerMeta("{\"location\":\"\",\"name\":\"Bo\",\"email\":\"\",\"phone\":\"\"}");
        // The comma makes the mileage text impossible to send as a number, so only this record
        // fails.
        bad.mileage = "12,000";
        // updateScan stores the record directly; together with saveScan below, two scans are
        // pending.
        new SqlResults(app).updateScan(bad);
        saveScan(app);
        // A one-element array lets the lambda handler record what it catches.
        final Throwable[] escaped = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler sees exceptions that escape any thread, including the uploader's
        // workers.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped[0] = e);
        try {
            final CloudUploader uploader = CloudUploader.get();
            uploader.login(CloudStandIn.EMAIL, CloudStandIn.PASSWORD, null);
            idleUntil(() -> CloudUploader.isLoggedIn);
            uploader.uploadScans();
            // Waiting for exactly 1 means the good scan went up and the bad one stayed in the
            // backlog.
            idleUntil(() -> uploader.updateRemainingScansCount() == 1);
            assertNull(escaped[0]);
            assertEquals(1, cloud.scans.toFile().listFiles().length);
        } finally {
            // The default handler is process-wide, so it is restored for later tests in the same
            // JVM.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Initializes the current scan for AB12CDE, adds the four tyres, sets thresholds and customer
     * details, then saves. It returns the SqlResults instance so a caller can reload and save the
     * record again.
     */
    private static SqlResults saveScan(Context app) {
        SqlResults db = new SqlResults(app);
        db.InitCurrentScan("AB12CDE");
        // Times run from 10:00:00 to 10:00:03, so no two tyres share a key.
        for (int i = 0; i < 4; i++) { // each tyre is scanned, and keyed, at its own time
            String position = VehicleDbHandler.KEY_Tyres[i];
            // Only the first tyre gets a render path. This helper does not create FrontLeft.obj.
            String render = i == 0 ? new File(app.getFilesDir(), "FrontLeft.obj").getPath() : null;
            db.AddTyreResults(position, new TyreScan("2024-05-01 10:00:0" + i, "AB12CDE", position,
                    Arrays.asList("3.1", "4.2"), "3.1", render, "", "", "", 0));
        }
        db.setThresholds(1.6, 3.0, 3.0, 4.5, 1.0, 1.0, 1.0);
        db.setCustomerMeta("{\"location\":\", GB United Kingdom\",\"name\":\"Ann\",\"email\":\"\",\"phone\":\"\"}");
        // Persists the current scan built up by the calls above, so the uploader sees a pending
        // record.
        db.SaveVehicleScanSql();
        return db;
    }
}
