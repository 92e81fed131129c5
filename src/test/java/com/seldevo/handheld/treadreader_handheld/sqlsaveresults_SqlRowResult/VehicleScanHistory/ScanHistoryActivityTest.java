package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanHistoryActivityTest {

    // J20: saved scans are listed, and a registration search narrows the list to the matching one.
    @Test
    public void listsSavedScansAndSearchesByRegistration() {
        SqlResults sql = new SqlResults(RuntimeEnvironment.getApplication());
        save(sql, "2024-05-01 10:00:00", "AB12CDE", "1.2");
        save(sql, "2024-05-02 10:00:00", "XY34ZZZ", "4.0");

        ScanHistoryActivity activity = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.mainmenu_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.editRegNum)).setText("ab");
        activity.findViewById(R.id.butSearchByReg).performClick();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("AB12CDE", ((TextView) row.itemView.findViewById(R.id.reg_txt)).getText().toString());
        assertNotNull(((ImageView) row.itemView.findViewById(R.id.fl_tyre_db)).getDrawable());

        activity.findViewById(R.id.tab_settings).performClick(); // the bar marks History, so Settings is a new tab
        assertEquals(NewSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // J20: a saved scan is found again by its id, and removing one scan from the list tells the
    // list of that one row only.
    @Test
    public void savedScanIsFoundByIdAndRemovedFromTheList() {
        SqlResults sql = new SqlResults(RuntimeEnvironment.getApplication());
        save(sql, "2024-05-01 10:00:00", "AB12CDE", "1.2");
        save(sql, "2024-05-02 10:00:00", "XY34ZZZ", "4.0");
        List<VehicleScan> scans = sql.LoadVehicleScanSqlByRegNumber();
        assertNotNull(sql.getSpecificScan(scans.get(1).getId()));

        VehicleHistory_ListAdapter adapter = new VehicleHistory_ListAdapter(scans, RuntimeEnvironment.getApplication());
        final int[] removed = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] += itemCount;
            }
        });
        adapter.remove(scans.get(0));
        assertEquals(1, removed[0]);
        assertEquals(1, adapter.getItemCount());
    }

    private static void save(SqlResults sql, String time, String reg, String min) {
        VehicleScan scan = new VehicleScan(time, reg);
        scan.setTyreScan("front_left", new TyreScan(time, reg, "front_left",
                Collections.singletonList(min), min, null, "", "", "", 0));
        scan.setThresholds(1.6, 3.0, 3.0, 4.5, 1.0, 1.0, 1.0);
        sql.updateScan(scan);
    }
}
