/*
 * Holds one tyre's scan as public fields that callers read and write directly: the scan time,
 * result strings, minimum result, image references, position, registration and optional details
 * such as comment, manufacturer, size, season, XML path, photo path and DOT code. Each constructor
 * fills a different subset of fields and leaves the rest at Java defaults (null, false or 0). Code
 * reading a TyreScan must therefore cope with nulls in any field its constructor did not set. The
 * scan time is the value VehicleDbHandler stores in a vehicle row to link back to this tyre's
 * scan.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre;

import java.util.List;

public class TyreScan {
    /**
     * Written into the vehicle row's tyre column and later used as the lookup key when that row is
     * read back, so it has to identify this scan.
     */
    public String _scan_time;
    /**
     * Assigned by reference in every constructor, not copied, so later changes to the caller's
     * list show up here as well.
     */
    public List<String> _results;
    /**
     * Raw image bytes; only the last constructor sets this, and every other one leaves it null.
     */
    public byte[] _tyre_image;
    public String _result_picture;
    public String _minResult;
    public String _tyre_position;
    public String _vehicleRegNum;
    public String _xmlPath;

    /**
     * These condition flags start false and no constructor sets them, so callers must assign them
     * after construction.
     */
    public boolean underinflated = false;
    public boolean overinflated = false;
    public boolean misaligned = false;

    /**
     * warning is never set by a constructor and stays 0 unless assigned; season is 0 too wherever
     * the chosen constructor does not take it.
     */
    public int warning;
    public String tyrePhotoPath;
    public String dotCode;

    public String size;
    public String manufacturer;
    public int season;

    public String comment;

// Constructors

    public TyreScan() {
    }

    /**
     * Base form: it sets the six core fields, and comment, manufacturer, size, season and the path
     * fields stay at their defaults.
     */
    public TyreScan(String scantime, String vehiclereg, String tyre_position, List<String> results, String minResult,String image_path) {
        super();
        this._scan_time = scantime;
        this._vehicleRegNum = vehiclereg;
        this._tyre_position = tyre_position;
        this._results = results;
        this._minResult = minResult;
        this._result_picture = image_path;
    }

    public TyreScan(String scantime, String vehiclereg, String tyre_position, List<String> results, String minResult,String image_path,String comment) {
        super();
        this._scan_time = scantime;
        this._vehicleRegNum = vehiclereg;
        this._tyre_position = tyre_position;
        this._results = results;
        this._minResult = minResult;
        this._result_picture = image_path;
        this.comment = comment;
    }

    public TyreScan(String scantime, String vehiclereg, String tyre_position, List<String> results, String minResult,String image_path,String comment,int season) {
        super();
        this._scan_time = scantime;
        this._vehicleRegNum = vehiclereg;
        this._tyre_position = tyre_position;
        this._results = results;
        this._minResult = minResult;
        this._result_picture = image_path;
        this.comment = comment;
        this.season = season;
    }

    /**
     * Each longer constructor repeats every assignment of the shorter one and adds its extra
     * parameters. Here manufacturer comes before size in the parameter list, the reverse of the
     * field declarations, so take care with argument order.
     */
    public TyreScan(String scantime, String vehiclereg, String tyre_position, List<String> results, String minResult,String image_path,String comment,String manufacturer,String size,int season) {
        super();
        this._scan_time = scantime;
        this._vehicleRegNum = vehiclereg;
        this._tyre_position = tyre_position;
        this._results = results;
        this._minResult = minResult;
        this._result_picture = image_path;
        this.comment = comment;
        this.manufacturer = manufacturer;
        this.size = size;
        this.season = season;
    }

    public TyreScan(String scantime, String vehiclereg, String tyre_position, List<String> results, String minResult,String image_path,String comment,String manufacturer,String size,int season,String xml_path) {
        super();
        this._scan_time = scantime;
        this._vehicleRegNum = vehiclereg;
        this._tyre_position = tyre_position;
        this._results = results;
        this._minResult = minResult;
        this._result_picture = image_path;
        this.comment = comment;
        this.manufacturer = manufacturer;
        this.size = size;
        this.season = season;
        this._xmlPath = xml_path;
    }

    public TyreScan(String scantime, String vehiclereg, String tyre_position, List<String> results, String minResult,String image_path,String comment,String manufacturer,String size,int season,String xml_path,String tyrePhotoPath) {
        super();
        this._scan_time = scantime;
        this._vehicleRegNum = vehiclereg;
        this._tyre_position = tyre_position;
        this._results = results;
        this._minResult = minResult;
        this._result_picture = image_path;
        this.comment = comment;
        this.manufacturer = manufacturer;
        this.size = size;
        this.season = season;
        this._xmlPath = xml_path;
        this.tyrePhotoPath = tyrePhotoPath;
    }

    public TyreScan(String scantime, String vehiclereg, String tyre_position, List<String> results, String minResult,String image_path,String comment,String manufacturer,String size,int season,String xml_path,String tyrePhotoPath,String dotCode) {
        super();
        this._scan_time = scantime;
        this._vehicleRegNum = vehiclereg;
        this._tyre_position = tyre_position;
        this._results = results;
        this._minResult = minResult;
        this._result_picture = image_path;
        this.comment = comment;
        this.manufacturer = manufacturer;
        this.size = size;
        this.season = season;
        this._xmlPath = xml_path;
        this.tyrePhotoPath = tyrePhotoPath;
        this.dotCode = dotCode;
    }

    /**
     * Unlike the chain above, this form adds the raw image bytes in place of the comment and
     * metadata parameters.
     */
    public TyreScan(String scantime, String vehiclereg, String tyre_position, List<String> results, String minResult,String image_path,byte[] tyreimage) {
        super();
        this._scan_time = scantime;
        this._vehicleRegNum = vehiclereg;
        this._tyre_position = tyre_position;
        this._results = results;
        this._minResult = minResult;
        this._result_picture = image_path;
        this._tyre_image = tyreimage;
    }

    public String getTyreScanTime() {
        return this._scan_time;
    }

    /**
     * Returns the same list object held by the scan, so changes to it affect this TyreScan; it is
     * null if the no-argument constructor was used and nothing assigned it.
     */
    public List<String> getTyreScans(){
        return this._results;
    }
}
