package com.seldevo.handheld.treadreader_handheld.Report;

import android.graphics.Bitmap;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;

public class ReportStaticModels {
    /**
     * The order is fixed: FL, FR, RL, then rear right. Indexes here line up with currentImages().
     */
    static final String[] tyreNo = new String[]{AppApplication.getContext().getResources().
            getString(R.string.scan_tyre_fl), AppApplication.getContext().getResources().
            getString(R.string.scan_tyre_fr), AppApplication.getContext().getResources().
            getString(R.string.scan_tyre_rl), AppApplication.getContext().getResources().
            getString(R.string.scan_tyre_r),};

    /**
     * The scan images as they are now, in the order of tyreNo, so a rescanned tyre shows its new
     * scan.
     */
    static Bitmap[] currentImages() {
        return new Bitmap[]{Bitmaps.getFlScan(), Bitmaps.getFrScan(),
                Bitmaps.getRlScan(), Bitmaps.getRrScan()};
    }
}
