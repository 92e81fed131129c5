package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivity;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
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
}
