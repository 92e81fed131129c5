/*
 * Plain data holder for one scan row: a registration number, a scan time, and four parallel groups
 * of per-tyre values under the prefixes fl, rl, rr and fr. Each group has a result, comment, size,
 * manufacturer, path, min value and an int season. Every getter returns its field as stored, and
 * every setter assigns it with no check, conversion or copy. Callers fill an instance field by
 * field and read it back the same way.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory;

/**
 * No constructor is declared, so the default one leaves every String field null and every season 0
 * until a setter runs.
 */
public class TyreDB {

    private String regNo;
    private String scanTime;
    /**
     * Results are kept as strings; nothing in this class parses, trims or validates them.
     */
    private String flResult;
    private String rlResult;
    private String rrResult;
    private String frResult;
    private String flComment;
    private String rlComment;
    private String rrComment;
    private String frComment;
    /**
     * Sizes are opaque strings too, stored exactly as the setter receives them.
     */
    private String flSize;
    private String rlSize;
    private String rrSize;
    private String frSize;
    private String flManufacturer;
    private String rlManufacturer;
    private String rrManufacturer;
    private String frManufacturer;
    /**
     * The path fields hold whatever string is set, and nothing here checks that a file exists.
     */
    private String flPath;
    private String rlPath;
    private String rrPath;
    private String frPath;
    /**
     * Min values are held as strings like the results, not as numbers, so any numeric comparison
     * has to parse them first.
     */
    private String flMin;
    private String rlMin;
    private String rrMin;
    private String frMin;
    /**
     * Season is the only int group. An unset season reads as 0, which cannot be told apart from a
     * season explicitly set to 0.
     */
    private int flSeason;
    private int rlSeason;
    private int rrSeason;
    private int frSeason;

    /**
     * Within each group, the accessors follow the same fl, rl, rr, fr order as the field
     * declarations.
     */
    public String getRegNo() {
        return regNo;
    }

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String getScanTime() {
        return scanTime;
    }

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }

    public String getFlResult() {
        return flResult;
    }

    public void setFlResult(String flResult) {
        this.flResult = flResult;
    }

    public String getRlResult() {
        return rlResult;
    }

    public void setRlResult(String rlResult) {
        this.rlResult = rlResult;
    }

    public String getRrResult() {
        return rrResult;
    }

    public void setRrResult(String rrResult) {
        this.rrResult = rrResult;
    }

    public String getFrResult() {
        return frResult;
    }

    public void setFrResult(String frResult) {
        this.frResult = frResult;
    }

    public String getFlComment() {
        return flComment;
    }

    public void setFlComment(String flComment) {
        this.flComment = flComment;
    }

    public String getRlComment() {
        return rlComment;
    }

    public void setRlComment(String rlComment) {
        this.rlComment = rlComment;
    }

    public String getRrComment() {
        return rrComment;
    }

    public void setRrComment(String rrComment) {
        this.rrComment = rrComment;
    }

    public String getFrComment() {
        return frComment;
    }

    public void setFrComment(String frComment) {
        this.frComment = frComment;
    }

    public String getFlSize() {
        return flSize;
    }

    public void setFlSize(String flSize) {
        this.flSize = flSize;
    }

    public String getRlSize() {
        return rlSize;
    }

    public void setRlSize(String rlSize) {
        this.rlSize = rlSize;
    }

    public String getRrSize() {
        return rrSize;
    }

    public void setRrSize(String rrSize) {
        this.rrSize = rrSize;
    }

    public String getFrSize() {
        return frSize;
    }

    public void setFrSize(String frSize) {
        this.frSize = frSize;
    }

    public String getFlManufacturer() {
        return flManufacturer;
    }

    public void setFlManufacturer(String flManufacturer) {
        this.flManufacturer = flManufacturer;
    }

    public String getRlManufacturer() {
        return rlManufacturer;
    }

    public void setRlManufacturer(String rlManufacturer) {
        this.rlManufacturer = rlManufacturer;
    }

    public String getRrManufacturer() {
        return rrManufacturer;
    }

    public void setRrManufacturer(String rrManufacturer) {
        this.rrManufacturer = rrManufacturer;
    }

    public String getFrManufacturer() {
        return frManufacturer;
    }

    public void setFrManufacturer(String frManufacturer) {
        this.frManufacturer = frManufacturer;
    }

    public String getFlPath() {
        return flPath;
    }

    public void setFlPath(String flPath) {
        this.flPath = flPath;
    }

    public String getRlPath() {
        return rlPath;
    }

    public void setRlPath(String rlPath) {
        this.rlPath = rlPath;
    }

    public String getRrPath() {
        return rrPath;
    }

    public void setRrPath(String rrPath) {
        this.rrPath = rrPath;
    }

    public String getFrPath() {
        return frPath;
    }

    public void setFrPath(String frPath) {
        this.frPath = frPath;
    }

    public String getFlMin() {
        return flMin;
    }

    public void setFlMin(String flMin) {
        this.flMin = flMin;
    }

    public String getRlMin() {
        return rlMin;
    }

    public void setRlMin(String rlMin) {
        this.rlMin = rlMin;
    }

    public String getRrMin() {
        return rrMin;
    }

    public void setRrMin(String rrMin) {
        this.rrMin = rrMin;
    }

    public String getFrMin() {
        return frMin;
    }

    public void setFrMin(String frMin) {
        this.frMin = frMin;
    }

    /**
     * Season accessors take and return a primitive int, so unlike the String accessors they can
     * never hold or return null.
     */
    public int getFlSeason() {
        return flSeason;
    }

    public void setFlSeason(int flSeason) {
        this.flSeason = flSeason;
    }

    public int getRlSeason() {
        return rlSeason;
    }

    public void setRlSeason(int rlSeason) {
        this.rlSeason = rlSeason;
    }

    public int getRrSeason() {
        return rrSeason;
    }

    public void setRrSeason(int rrSeason) {
        this.rrSeason = rrSeason;
    }

    public int getFrSeason() {
        return frSeason;
    }

    public void setFrSeason(int frSeason) {
        this.frSeason = frSeason;
    }
}
