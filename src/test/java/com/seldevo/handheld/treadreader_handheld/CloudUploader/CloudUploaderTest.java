package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import android.content.Context;

import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleDbHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudUploaderTest {
    private CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void savedScanLandsInTheCloudOnceAndIsMarkedUploaded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
        Files.write(new File(app.getFilesDir(), "ScanFrontLeft.png").toPath(), png);
        SqlResults db = new SqlResults(app);
        db.InitCurrentScan("AB12CDE");
        for (int i = 0; i < 4; i++) { // each tyre is scanned, and keyed, at its own time
            String position = VehicleDbHandler.KEY_Tyres[i];
            String render = i == 0 ? new File(app.getFilesDir(), "FrontLeft.obj").getPath() : null;
            db.AddTyreResults(position, new TyreScan("2024-05-01 10:00:0" + i, "AB12CDE", position,
                    Arrays.asList("3.1", "4.2"), "3.1", render, "", "", "", 0));
        }
        db.setThresholds(1.6, 3.0, 3.0, 4.5, 1.0, 1.0, 1.0);
        db.setCustomerMeta("{\"location\":\", GB United Kingdom\",\"name\":\"Ann\",\"email\":\"\",\"phone\":\"\"}");
        db.SaveVehicleScanSql();

        final CloudUploader uploader = CloudUploader.get();
        uploader.login(CloudStandIn.EMAIL, CloudStandIn.PASSWORD, null);
        idleUntil(() -> CloudUploader.isLoggedIn);
        uploader.uploadScans();
        idleUntil(() -> uploader.updateRemainingScansCount() == 0);
        File[] stored = cloud.scans.toFile().listFiles();
        assertEquals(1, stored.length);
        assertTrue(new String(Files.readAllBytes(new File(stored[0], "fields.json").toPath())).contains("AB12CDE"));
        assertArrayEquals(png, Files.readAllBytes(new File(stored[0], "ScanFrontLeft.png").toPath()));

        // Saved again, the same scan is refused by the server as a duplicate and still marked uploaded.
        db.updateScan(db.LoadVehicleScanSqlByRegNumber("AB12CDE").get(0));
        assertEquals(1, uploader.updateRemainingScansCount());
        uploader.uploadScans();
        idleUntil(() -> uploader.updateRemainingScansCount() == 0);
        assertEquals(1, cloud.scans.toFile().listFiles().length);
    }
}
