/*
 * Holds the scan and photo bitmaps for the four tyre positions, plus the photo file paths, in
 * static fields shared across the whole process. Setters store whatever callers hand in. Scan
 * getters pass the stored bitmap through getAnyScan, so an absent or recycled scan reads as null,
 * while picture getters return their field as is. recycleBitmaps ends a session: it recycles the
 * scans, drops the pictures and their paths, and clears the car photo held by ReportActivity.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.graphics.Bitmap;
import android.util.Log;

public class Bitmaps {
    private static Bitmap frontrScan ;
    private static Bitmap frontlScan;
    private static Bitmap rearlScan;
    private static Bitmap rearrScan;

    private static Bitmap flPicture;
    private static Bitmap rlPicture;
    private static Bitmap rrPicture;
    private static Bitmap frPicture;

    public static String flPicturePath;
    public static String rlPicturePath;
    public static String rrPicturePath;
    public static String frPicturePath;

    /**
     * Returns b only while it is non-null and not recycled. For example, after recycleBitmaps has
     * run, every scan getter yields null even though its field still references the old bitmap. A
     * runtime exception during the check is printed and also yields null.
     */
    public static Bitmap getAnyScan(Bitmap b) {
        try {
            return (b != null && !b.isRecycled()) ? b : null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getFrScan() {
        return getAnyScan(frontrScan);
    }

    public static void setFrScan(Bitmap frontrScan) {
        Bitmaps.frontrScan = frontrScan;
    }

    public static Bitmap getFlScan() {
        return getAnyScan(frontlScan);
    }

    public static void setFlScan(Bitmap frontlScan) {
        Bitmaps.frontlScan = frontlScan;
    }

    public static Bitmap getRlScan() {
        return getAnyScan(rearlScan);
    }

    public static void setRlScan(Bitmap rearlScan) {
        Bitmaps.rearlScan = rearlScan;
    }

    public static Bitmap getRrScan() {
        return getAnyScan(rearrScan);
    }

    public static void setRrScan(Bitmap rearrScan) {
        Bitmaps.rearrScan = rearrScan;
    }

    /**
     * Unlike the scan getters, the picture getters do not check isRecycled; recycleBitmaps nulls
     * the picture fields instead.
     */
    public static Bitmap getFlPicture() {
        return flPicture;
    }

    /**
     * Stores the picture and the path of its file together and logs the path; the other three
     * picture setters follow the same pattern.
     */
    public static void setFlPicture(Bitmap flPicture,String path) {
        Bitmaps.flPicture = flPicture;
        flPicturePath = path;
        Log.d("BITMAPS", String.format("What is FL? %s", (Bitmaps.flPicturePath)));
    }

    public static Bitmap getRlPicture() {
        return rlPicture;
    }

    public static void setRlPicture(Bitmap rlPicture,String path) {
        Bitmaps.rlPicture = rlPicture;
        Bitmaps.rlPicturePath = path;
        Log.d("BITMAPS", String.format("What is RL? %s", (Bitmaps.rlPicturePath)));
    }

    public static Bitmap getRrPicture() {
        return rrPicture;
    }

    public static void setRrPicture(Bitmap rrPicture,String path) {
        Bitmaps.rrPicture = rrPicture;
        Bitmaps.rrPicturePath = path;
        Log.d("BITMAPS", String.format("What is RR? %s", (Bitmaps.rrPicturePath)));
    }

    public static Bitmap getFrPicture() {
        return frPicture;
    }

    public static void setFrPicture(Bitmap frPicture,String path) {
        Bitmaps.frPicture = frPicture;
        Bitmaps.frPicturePath = path;
        Log.d("BITMAPS", String.format("What is FR? %s", (Bitmaps.frPicturePath)));
    }

    /**
     * Scans are recycled only if present and not already recycled, so a second call finds them
     * recycled and skips them. Their fields keep pointing at the recycled bitmaps, which
     * getAnyScan then hides.
     */
    public static void recycleBitmaps() {
        if (rearlScan != null) {
            if(!rearlScan.isRecycled()) {
                rearlScan.recycle();
            }
        }
        if (frontlScan != null) {
            if(!frontlScan.isRecycled()) {
                frontlScan.recycle();
            }
        }
        if (rearrScan != null) {
            if(!rearrScan.isRecycled()) {
                rearrScan.recycle();
            }
        }
        if (frontrScan != null) {
            if(!frontrScan.isRecycled()) {
                frontrScan.recycle();
            }
        }

        // The pictures are only dereferenced here, not recycled.
        flPicture = null;
        rlPicture = null;
        rrPicture = null;
        frPicture = null;

        flPicturePath = null;
        rlPicturePath = null;
        rrPicturePath = null;
        frPicturePath = null;

        // The car photo lives in ReportActivity, so it is reset there, and only when one exists.
        if (ReportActivity.getCarPhoto() != null) {
            ReportActivity.setCarPhoto(null, null, false);
        }
    }
}
