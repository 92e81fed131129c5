package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ScanHistoryActivityTest {

    // J20: saved scans are listed, and a registration search narrows the list.
    @Test
    public void listsSavedScansAndSearchesByRegistration() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SqlResults sql = new SqlResults(RuntimeEnvironment.getApplication());
        save(sql, "AB12CDE", "1.2");
        save(sql, "XY34ZZZ", "4.0");

        System.out.println("DBG toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("DBG before=" + sql.LoadVehicleScanSqlByRegNumber().size());
        ScanHistoryActivity activity = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.mainmenu_recycler_view);
        System.out.println("DBG after=" + sql.LoadVehicleScanSqlByRegNumber().size() + " " + list.getAdapter());
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.editRegNum)).setText("ab");
        activity.findViewById(R.id.butSearchByReg).performClick();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("AB12CDE", ((TextView) row.itemView.findViewById(R.id.reg_txt)).getText().toString());
        assertNotNull(((android.widget.ImageView) row.itemView.findViewById(R.id.fl_tyre_db)).getDrawable());
    }

    private static void save(SqlResults sql, String reg, String min) {
        sql.InitCurrentScan(reg);
        sql.AddTyreResults("front_left", new TyreScan(sql.getDateTime(), reg, "front_left",
                Collections.singletonList(min), min, null, "", "", "", 0));
        System.out.println("DBG save=" + sql.SaveVehicleScanSql() + " n=" + sql.LoadVehicleScanSqlByRegNumber().size() + " t=" + sql.getDateTime());
    }
}
