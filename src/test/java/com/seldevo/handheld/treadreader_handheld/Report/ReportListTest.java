package com.seldevo.handheld.treadreader_handheld.Report;

import android.widget.ListView;

import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportListTest {

    // J22: the PDFs found are listed. The code scans the fixed path /sdcard/, which this machine
    // lacks, so the scan's result is given once the scan has run and before it is shown.
    @Test
    public void listsThePdfsFound() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ReportList reportList = Robolectric.buildActivity(ReportList.class).setup().get();
        background.runAll();
        reportList.filelist = new File[]{new File("/sdcard/AB12CDE.pdf")};
        shadowOf(getMainLooper()).idle();

        ListView list = reportList.findViewById(R.id.pdf_list);
        assertEquals("/sdcard/AB12CDE.pdf", list.getAdapter().getItem(0));
    }
}
