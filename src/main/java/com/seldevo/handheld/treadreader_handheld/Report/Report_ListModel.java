/*
 * Holds one row of a scan report: tyre position label, scan bitmap and tread depths text, plus a
 * warning level and tyre season set by the six-argument constructor. The summer season flag is
 * static, so every instance shares it and it holds whatever the last constructor call or setter
 * wrote.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.content.Context;
import android.graphics.Bitmap;

public class Report_ListModel {

    private String tyrePosition;
    private Bitmap scanImage;
    private String treadDepths;

    /**
     * Static, so isSummerSeason returns the same value on every instance.
     */
    private static boolean summerSeason;
    private int treadWarning;
    private int tyreSeason;
    private Context context;

    public Report_ListModel(String tyrePosition, Bitmap scanImage, String treadDepths, int treadWarning, boolean summerSeason, int tyreSeason ) {
        this.tyrePosition = tyrePosition;
        this.scanImage = scanImage;
        this.treadDepths = treadDepths;
        this.treadWarning = treadWarning;
        Report_ListModel.summerSeason = summerSeason;
        this.tyreSeason = tyreSeason;

    }
    /**
     * Leaves treadWarning and tyreSeason at 0 and does not touch the shared season flag.
     */
    public Report_ListModel(String tyrePosition, Bitmap scanImage, String treadDepths ) {
        this.tyrePosition = tyrePosition;
        this.scanImage = scanImage;
        this.treadDepths = treadDepths;
    }

    /**
     * Creates an empty row whose fields are filled later by setters.
     */
    public Report_ListModel() {

    }

    public String getTyrePosition() {
        return tyrePosition;
    }
    public void setTyrePosition(String tyrePosition) {
        this.tyrePosition = tyrePosition;
    }
    public Bitmap getScanImage() {
        return scanImage;
    }
    public void setScanImage(Bitmap scanImage) {
        this.scanImage = scanImage;
    }
    public String getTreadDepths() {
        return treadDepths;
    }
    public void setTreadDepths(String treadDepths) {
        this.treadDepths = treadDepths;
    }
    public  boolean isSummerSeason() {
        return summerSeason;
    }
    public int getTreadWarning() {
        return treadWarning;
    }

    public void setTreadWarning(int treadWarning) {
        this.treadWarning = treadWarning;
    }

    public int getTyreSeason() {
        return tyreSeason;
    }

    public void setSummerSeason(boolean summerSeason) {
        Report_ListModel.summerSeason = summerSeason;
    }





}
