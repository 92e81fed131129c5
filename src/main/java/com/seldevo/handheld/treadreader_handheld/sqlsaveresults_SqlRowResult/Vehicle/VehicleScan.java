/*
 * Holds one vehicle scan: its id, scan time, registration number, upload flag and a map of
 * TyreScan objects keyed by position, plus public vehicle, device, customer and threshold fields.
 * getTyreScan looks tyres up by walking four fixed position keys and matching by substring
 * containment. setTyreScan may rewrite the key to the scan's own position before storing it. The
 * list getters walk the same map and return one entry per key. Vehicle, device and threshold data
 * pass in and out as JSON strings through Gson, and each set method parses what the matching get
 * method builds.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldevo.handheld.treadreader_handheld.BuildConfig;
import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleScan {
    public String vehiclePhotoPath, carPhotoFilePath;
    /**
     * Filled only by setThresholds. The warning fields take the JSON max values and the fail
     * fields take the min values, so summerWarningThreshold comes from "summerMax".
     */
    public Double summerWarningThreshold, summerFailThreshold, winterWarningThreshold, winterFailThreshold, misinflatedThreshold, misalignedThreshold, unevenWearThreshold;
    /**
     * Stored exactly as given by setCustomerMeta and never parsed in this class.
     */
    public String customerJson;

    //region Private general properties

    private int _id;
    private String _scanTime;
    private String _tyreRegNum;
    /**
     * Upload flag kept as a string. The constructors that take no uploaded argument leave it at
     * "0".
     */
    private String _uploaded = "0";

    // Tyre scans keyed by tyre position
    private Map<String, TyreScan> tyres = new HashMap<>();

    //endregion

    //region Extra API POST data
    public String manufacturer, model, mileage, year, vin;
    public String deviceId, deviceType, appVersion, firmwareVersion;
    //endregion

    //region Constructors
    public VehicleScan(){

    }
    /**
     * Keeps the caller's map itself rather than a copy, so later setTyreScan calls write into that
     * same map.
     */
    public VehicleScan(int id, String scanTime, String tyreRegNum, String uploaded, Map<String, TyreScan> scanList) {
        _id = id;
        _scanTime = scanTime;
        _tyreRegNum = tyreRegNum;
        _uploaded = uploaded;
        tyres = scanList;
    }

    /**
     * Leaves the id at 0, the upload flag at "0" and the tyre map empty.
     */
    public VehicleScan(String scanTime, String tyreRegNum) {
        _scanTime = scanTime;
        _tyreRegNum = tyreRegNum;
    }

    public VehicleScan(String scanTime, String tyreRegNum, String uploaded) {
        _scanTime = scanTime;
        _tyreRegNum = tyreRegNum;
        _uploaded = uploaded;
    }
    //endregion

    //region Setters/Getters for general properties
    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public String getScanTime() {

        Log.d("VehicleScan", String.format("Scan time is %s.", _scanTime));

        return _scanTime;
    }

    public void setScanTime(String scanTime) {
        _scanTime = scanTime;
    }

    public String getTyreRegNum() {
        return _tyreRegNum;
    }

    public void setTyreRegNum(String tyreRegNum) {
        _tyreRegNum = tyreRegNum;
    }

    public String getUploaded(){return _uploaded;}
    public void setUploaded(String uploaded){_uploaded = uploaded;}

    public Map<String, TyreScan> getScanList() {
        return tyres;
    }

    public void setScanList(Map<String, TyreScan> scanList) {
        tyres = scanList;
    }

    //endregion

    //region Methods for getters/setters for tyre data

    public TyreScan getTyreScan(String requestedPosition) {

        // Only these four keys are searched, in this order. A scan stored under any other key is
        // never returned by this method.
        final String[] positions = { "front_left", "front_right", "rear_left", "rear_right" };

        for (String key : positions) {

            TyreScan scan = tyres.get(key);
            boolean isNull = scan == null;

            SVLogger.d("VehicleScan#getTyreScan", String.format("Found a scan at key %s? %s", key, !isNull));

            if (!isNull) {

                // Matching uses the scan's own _tyre_position, not the map key. For example, a
                // requested "front" matches a stored "front_left", and because front_left is
                // checked first it wins over front_right.
                String position = scan._tyre_position;

                SVLogger.d("VehicleScan#getTyreScan", String.format("Scan position %s, key %s, testValue (key) %s, requested %s, resultPicture for scan is %s, tyrePhoto is %s.",
                        scan._tyre_position, key, position, requestedPosition, scan._result_picture, scan.tyrePhotoPath));

                // Positions match when either one contains the other
                if (position.contains(requestedPosition) || requestedPosition.contains(position)) {

                    SVLogger.d("VehicleScan#getTyreScan", String.format("Found a scan! %s == %s", position, requestedPosition));

                    return scan;
                }
            }
        }

        // Reached for an empty map, or when none of the four keys holds a scan whose position
        // overlaps the request.
        return null;
    }

    public void setTyreScan(String requestedPosition, TyreScan tyreScan) {

        Log.d("HISTORY POS", requestedPosition);

        // The key is adjusted only for a scan that has results. A null scan is stored as a null
        // value under requestedPosition unchanged.
        if (tyreScan != null && tyreScan._results != null) {

            Log.d("HISTORY POS", String.format("Position is %s, tyre's position is %s, tyre's resultPicture is %s, photoPath is %s",
                    requestedPosition, tyreScan._tyre_position, tyreScan._result_picture, tyreScan.tyrePhotoPath));

            Log.d("HISTORY SET", requestedPosition + tyreScan.toString() + " " + tyreScan._minResult + " " + tyreScan._results.toString());

            String tyreScanPosition = tyreScan._tyre_position;

            if (tyreScanPosition.contains(requestedPosition) || requestedPosition.contains(tyreScanPosition)) {

                Log.d("HISTORY SET", "Why don't the key and value line up?!");

                // The positions overlap, so the scan is filed under its own position: a requested
                // "rear" with scan position "rear_left" is stored under "rear_left". Without an
                // overlap, the requested key is used as is.
                requestedPosition = tyreScan._tyre_position;
            }
        }

        tyres.put(requestedPosition, tyreScan);
    }

    /**
     * Adds one entry per map key, in the map's iteration order, which a HashMap does not tie to
     * tyre position. A null _minResult is added as null.
     */
    public List<String> getMinResults(){

        List<String> minRes = new ArrayList<>();

        for (String key : tyres.keySet()) {
            String minResult = tyres.get(key)._minResult;
            minRes.add(minResult);
        }
        return minRes;
    }

    /**
     * Calls _results.toString() on every entry, so each stored scan needs non-null _results here.
     */
    public List<String> getAllResults(){

        List<String> results = new ArrayList<>();

        for (String key : tyres.keySet()) {
            String allResult = tyres.get(key)._results.toString();
            results.add(allResult);
        }
        return results;
    }

    public List<String> getResultsImage() {

        List<String> resultImage = new ArrayList<>();

        for (String key : tyres.keySet()) {

            String scanResult = tyres.get(key)._result_picture;
            resultImage.add(scanResult);
        }
        return resultImage;
    }

    public List<String> getTyreImage() {

        List<String> tyreImage = new ArrayList<>();

        for (String key : tyres.keySet()) {

            String scanResult = tyres.get(key)._result_picture;

            tyreImage.add(scanResult);
        }
        return tyreImage;
    }

    /**
     * Entries can be null, because setTyrePhotoPath stores null for a rejected path.
     */
    public List<String> getTyrePhotoPaths() {

        List<String> tyrePhotos = new ArrayList<>();

        for (String key : tyres.keySet()) {

            tyrePhotos.add(tyres.get(key).tyrePhotoPath);
        }

        return tyrePhotos;
    }

    public List<String> getComments() {

        List<String> _comments = new ArrayList<>();

        for (String key : tyres.keySet()) {

            String comment = tyres.get(key).comment;
            _comments.add(comment);
        }
        return _comments;
    }
    //endregion

    //region Get/set vehicle metadata via JSON string.

    public String getVehicleMeta() {

        Log.d("GET VEHICLE META", String.format("What is carPhotoFilePath %s, what is vehiclePhotoPath %s", carPhotoFilePath, vehiclePhotoPath));

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("manufacturer", manufacturer);
        jsonObject.addProperty("model", model);
        jsonObject.addProperty("mileage", mileage);
        jsonObject.addProperty("year", year);
        jsonObject.addProperty("vin", vin);
        jsonObject.addProperty("carPhotoFilePath", carPhotoFilePath);

        return jsonObject.toString();
    }

    //region Serializing JSON
    public void setVehicleMeta(String jsonString) {

        Log.d("SET VEHICLE META", String.format("What is carPhotoFilePath %s, what is vehiclePhotoPath %s", carPhotoFilePath, vehiclePhotoPath));

        JsonObject jsonObject = parseJSON(jsonString);

        manufacturer = this.getStringFromJSON(jsonObject, "manufacturer");
        model = this.getStringFromJSON(jsonObject, "model");
        mileage = this.getStringFromJSON(jsonObject, "mileage");
        year = this.getStringFromJSON(jsonObject, "year");
        vin = this.getStringFromJSON(jsonObject, "vin");

        carPhotoFilePath = this.getStringFromJSON(jsonObject, "carPhotoFilePath");

        Log.d("SET VEHICLE META", String.format("What is carPhotoFilePath %s, what is vehiclePhotoPath %s", carPhotoFilePath, vehiclePhotoPath));
    }

    /**
     * Missing keys and JSON null both give null. Other values go through getAsString, so a number
     * such as 2015 comes back as "2015".
     */
    private String getStringFromJSON(JsonObject jsonObject, String key) {

        return (jsonObject.get(key) == null || jsonObject.get(key).isJsonNull()) ? null : jsonObject.get(key).getAsString();
    }

    /**
     * The parsed value must be a JSON object; an array such as "[]" fails at getAsJsonObject.
     */
    private JsonObject parseJSON(String jsonString) {

        JsonParser jsonParser = new JsonParser();
        return jsonParser.parse(jsonString).getAsJsonObject();
    }
    //endregion

    public String getDeviceMeta() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("deviceId", deviceId);
        jsonObject.addProperty("deviceType", deviceType);
        jsonObject.addProperty("appVersion", appVersion);
        jsonObject.addProperty("firmwareVersion", firmwareVersion);
        return jsonObject.toString();

    }

    /**
     * Each missing or null key falls back to a default: deviceId to
     * Constants.getDeviceSerialNumber(), deviceType to "HANDHELD" and appVersion to
     * BuildConfig.VERSION_NAME. For example, "{}" yields deviceType "HANDHELD".
     */
    public void setDeviceMeta(String jsonString) {

        JsonObject jsonObject = parseJSON(jsonString);

        deviceId = this.getStringFromJSON(jsonObject, "deviceId") != null ? this.getStringFromJSON(jsonObject, "deviceId") : Constants.getDeviceSerialNumber();
        deviceType = this.getStringFromJSON(jsonObject, "deviceType") != null ? this.getStringFromJSON(jsonObject, "deviceType") : "HANDHELD";
        appVersion = this.getStringFromJSON(jsonObject, "appVersion") != null ? this.getStringFromJSON(jsonObject, "appVersion") : BuildConfig.VERSION_NAME;

        // Fall back to the older "fw_version_id" key when "firmwareVersion" is absent
        String firmwareVersionJsonKey = this.getStringFromJSON(jsonObject, "firmwareVersion") != null ? "firmwareVersion" : "fw_version_id";

        // No default applies here, so firmwareVersion stays null when neither key has a value.
        // {"fw_version_id":"abc"} gives "abc".
        firmwareVersion = this.getStringFromJSON(jsonObject, firmwareVersionJsonKey);
    }

    /**
     * Returns an empty list, or a one-item list holding carPhotoFilePath. vehiclePhotoPath is
     * never added.
     */
    public List<String> getVehiclePhotos() {

        Log.d("GET VEHICLE PHOTOS", String.format("What is carPhotoFilePath %s, what is vehiclePhotoPath %s", carPhotoFilePath, vehiclePhotoPath));

        List<String> vehiclePhotos = new ArrayList<>();

        if (carPhotoFilePath != null) {

            vehiclePhotos.add(carPhotoFilePath);
        }

        return vehiclePhotos;
    }

    /**
     * Does nothing when getTyreScan finds no match for position. Otherwise the path is kept only
     * if it contains "/" + regNum + "_". With _vehicleRegNum "AB12", "/sdcard/AB12_fl.jpg" is
     * kept, while "/sdcard/XY9_fl.jpg" or a null path sets tyrePhotoPath to null.
     */
    public void setTyrePhotoPath(String position, String photoPath) {

        Log.d("VEHICLESCAN", String.format("Set tyre photo path for %s to %s", position, photoPath));

        TyreScan tyre = getTyreScan(position);

        if (tyre != null) {

            // Only accept photo paths that belong to this tyre's registration number
            Boolean proceed = photoPath != null && photoPath.contains(String.format("/%s_", tyre._vehicleRegNum));

            Log.d("VEHICLESCAN", String.format("Retrieved tyre %s for position %s and scan %s, going to set tyrePhotoPath (which is %s) to %s. Proceed? %s",
                    position, tyre._tyre_position, tyre._vehicleRegNum, tyre.tyrePhotoPath, photoPath, proceed));

            tyre.tyrePhotoPath = proceed ? photoPath : null;

            // Re-stores the same object through setTyreScan, which may file it under its own
            // _tyre_position instead of position.
            this.setTyreScan(position, tyre);
        }


    }

    public void setCustomerMeta(String json) {

        customerJson = json;
    }

    public String getCustomerMeta() {

        return customerJson;
    }

    /**
     * All seven keys must be present with numeric values. A missing key makes get return null, and
     * the call throws, leaving only the fields set before it updated.
     */
    public void setThresholds(String thresholdsJSON) {

        JsonObject jsonObject = this.parseJSON(thresholdsJSON);

        summerWarningThreshold = jsonObject.get("summerMax").getAsDouble();
        summerFailThreshold = jsonObject.get("summerMin").getAsDouble();

        winterWarningThreshold = jsonObject.get("winterMax").getAsDouble();
        winterFailThreshold = jsonObject.get("winterMin").getAsDouble();

        misalignedThreshold = jsonObject.get("misaligned").getAsDouble();
        misinflatedThreshold = jsonObject.get("misinflated").getAsDouble();
        unevenWearThreshold = jsonObject.get("unevenWear").getAsDouble();
    }

    /**
     * Builds JSON with createThresholdsJSON and parses it back, so both overloads fill the fields
     * the same way. The parameters come min before max, then unevenWear, misinflated and
     * misaligned, which is not the field order.
     */
    public void setThresholds(Double summerMinPressure, Double summerMaxPressure, Double winterMinPressure, Double winterMaxPressure, Double unevenWear, Double misinflated, Double misaligned) {

        setThresholds(createThresholdsJSON(summerMinPressure, summerMaxPressure, winterMinPressure, winterMaxPressure, unevenWear, misinflated, misaligned));
    }

    /**
     * Passes the fail values as min and the warning values as max, the inverse of setThresholds.
     * Feeding this output back to setThresholds therefore restores the same fields.
     */
    public String getThresholds() {

        return createThresholdsJSON(summerFailThreshold, summerWarningThreshold, winterFailThreshold, winterWarningThreshold, unevenWearThreshold, misinflatedThreshold, misalignedThreshold);
    }

    private String createThresholdsJSON(Double summerMinPressure, Double summerMaxPressure, Double winterMinPressure, Double winterMaxPressure, Double unevenWear, Double misinflated, Double misaligned) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("summerMin", summerMinPressure);
        jsonObject.addProperty("summerMax", summerMaxPressure);
        jsonObject.addProperty("winterMin", winterMinPressure);
        jsonObject.addProperty("winterMax", winterMaxPressure);
        jsonObject.addProperty("unevenWear", unevenWear);
        jsonObject.addProperty("misinflated", misinflated);
        jsonObject.addProperty("misaligned", misaligned);

        return jsonObject.toString();
    }

    //endregion
}
