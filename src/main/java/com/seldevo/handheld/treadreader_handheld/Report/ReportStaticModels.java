package com.seldevo.handheld.treadreader_handheld.Report;

import android.graphics.Bitmap;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;

public class ReportStaticModels {
    /**
     * The order is fixed: FL, FR, RL, then rear right. Indexes here line up with images_values.
     */
    static final String[] tyreNo = new String[]{AppApplication.getContext().getResources().
            getString(R.string.scan_tyre_fl), AppApplication.getContext().getResources().
            getString(R.string.scan_tyre_fr), AppApplication.getContext().getResources().
            getString(R.string.scan_tyre_rl), AppApplication.getContext().getResources().
            getString(R.string.scan_tyre_r),};

    /**
     * Filled once, when the class is first initialised. Later set*Scan calls do not change these
     * entries; currentImages() reads them again.
     */
    static Bitmap[] images_values = currentImages();

    /**
     * The scan images as they are now, in the order of tyreNo, so a rescanned tyre shows its new
     * scan.
     */
    static Bitmap[] currentImages() {
        return new Bitmap[]{Bitmaps.getFlScan(), Bitmaps.getFrScan(),
                Bitmaps.getRlScan(), Bitmaps.getRrScan()};
    }
}
