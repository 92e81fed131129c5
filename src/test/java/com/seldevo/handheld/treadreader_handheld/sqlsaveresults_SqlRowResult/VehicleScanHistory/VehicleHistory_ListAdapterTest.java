package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivity;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.DetailScanHistoryActivity;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VehicleHistory_ListAdapterTest {

    // J21: tapping a saved scan opens the report with each tyre under its own key and location.
    @Test
    public void rowTapHandsEachTyreToTheReport() {
        String[] positions = {"front_left", "front_right", "rear_left", "rear_right"};
        SqlResults results = new SqlResults(RuntimeEnvironment.getApplication());
        results.InitCurrentScan("AB12CDE");
        results.setThresholds(1.6, 3.0, 1.6, 3.0, 1.0, 1.0, 1.0);
        for (int i = 0; i < 4; i++) {
            results.AddTyreResults(positions[i], new TyreScan("2024-05-01 10:00:0" + i, "AB12CDE", positions[i],
                    Arrays.asList(i + ".5", "8.0"), i + ".5", null, "comment" + i, "make" + i, "205/55R16", 0));
        }
        results.SaveVehicleScanSql();

        ScanHistoryActivity history = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        View row = ((RecyclerView) history.findViewById(R.id.mainmenu_recycler_view)).getChildAt(0);
        // each icon slot shows its own tyre: front left 0.5, rear left 2.5, rear right 3.5, front right 1.5
        int[] slots = {R.id.fl_tyre_db, R.id.rl_tyre_db, R.id.rr_tyre_db, R.id.fr_tyre_db};
        int[] icons = {R.drawable.ic_red_tyre, R.drawable.ic_amber_tyre, R.drawable.ic_green_tyre, R.drawable.ic_red_tyre};
        for (int i = 0; i < 4; i++) {
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(slots[i])).getDrawable()).getCreatedFromResId());
        }
        row.performClick();

        Intent report = shadowOf(history).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        String[] keys = {"flTyre", "frTyre", "rlTyre", "rrTyre"};
        for (int i = 0; i < 4; i++) {
            Tyre tyre = report.getParcelableExtra(keys[i]);
            assertEquals(i, tyre.getTyreLocation());
            assertEquals(i + 0.5, tyre.getMinTread(), 0);
            assertEquals("make" + i, tyre.getManufacturer());
            assertEquals("comment" + i, tyre.getComment());
            assertEquals(Arrays.asList(i + ".5", "8.0"), Arrays.asList(tyre.getDepths().split("        ")));
        }
    }

    // J21: a tyre rescanned with fewer readings and saved again, with no minimum stored, opens
    // with its latest readings.
    @Test
    public void rowTapOpensARescannedTyreWithoutMinimum() {
        SqlResults results = new SqlResults(RuntimeEnvironment.getApplication());
        results.InitCurrentScan("AB12CDE");
        results.setThresholds(1.6, 3.0, 1.6, 3.0, 1.0, 1.0, 1.0);
        results.AddTyreResults("front_left", new TyreScan("2024-05-01 10:00:00", "AB12CDE", "front_left",
                Arrays.asList("4.1", "3.2", "5.0"), null, null, "", "", "", 0));
        results.SaveVehicleScanSql();
        results.AddTyreResults("front_left", new TyreScan("2024-05-01 10:00:00", "AB12CDE", "front_left",
                Arrays.asList("4.1", "3.2"), null, null, "", "", "", 0));
        results.SaveVehicleScanSql();

        ScanHistoryActivity history = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        ((RecyclerView) history.findViewById(R.id.mainmenu_recycler_view)).getChildAt(0).performClick();
        Tyre tyre = shadowOf(history).getNextStartedActivity().getParcelableExtra("flTyre");
        assertEquals(Arrays.asList("4.1", "3.2"), Arrays.asList(tyre.getDepths().split("        ")));
    }

    // J21 detail screen: each tyre's minimum and 3-D view sit in that tyre's own slot; pictures that
    // cannot be decoded are left out.
    @Test
    public void detailScreenShowsEachTyreInItsOwnSlot() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Context app = RuntimeEnvironment.getApplication();
        String[] positions = {"front_left", "rear_left", "rear_right", "front_right"};
        String[] files = {"FrontLeft", "RearLeft", "RearRight", "FrontRight"};
        SqlResults results = new SqlResults(app);
        results.InitCurrentScan("AB12CDE");
        results.setThresholds(1.6, 3.0, 1.6, 3.0, 1.0, 1.0, 1.0);
        for (int i = 0; i < 4; i++) {
            File obj = new File(app.getFilesDir(), files[i] + ".obj");
            Files.write(obj.toPath(), "v 0 0 0".getBytes());
            Files.write(new File(app.getFilesDir(), files[i] + ".png").toPath(), new byte[]{(byte) 0x89, 'P'});
            results.AddTyreResults(positions[i], new TyreScan("2024-05-01 10:00:0" + i, "AB12CDE", positions[i],
                    Arrays.asList(i + ".5", "8.0"), i + ".5", obj.getPath(), "", "", "", 0));
        }
        results.SaveVehicleScanSql();

        Activity detail = Robolectric.buildActivity(DetailScanHistoryActivity.class, new Intent().putExtra("position", 0)).setup().get();
        int[] texts = {R.id.front_left_tyre_min_result, R.id.rear_left_tyre_min_reuslt, R.id.rear_right_tyre_min_reuslt, R.id.front_right_tyre_min_result};
        int[] views = {R.id.front_left_view, R.id.rear_left_view, R.id.rear_right_view, R.id.front_right_view};
        for (int i = 0; i < 4; i++) {
            assertEquals(i + ".5", ((TextView) detail.findViewById(texts[i])).getText().toString());
            assertTrue(shadowOf((WebView) detail.findViewById(views[i])).getLastLoadDataWithBaseURL().data.contains(files[i] + ".obj"));
        }
    }
}
