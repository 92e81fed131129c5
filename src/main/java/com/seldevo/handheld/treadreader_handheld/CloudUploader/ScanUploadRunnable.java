/*
 * Uploads one VehicleScan as a multipart POST to the given url plus "/scan/upload". When the
 * server accepts the scan or rejects it for good, CloudUploader marks it uploaded. run first asks
 * IonClient whether the target is allowed. uploadScan then fills the request through
 * addDataToBody: four JSON text parameters, one tyre[] parameter per tyre found, then tyre scan
 * files, tyre photos and vehicle photos. Targets other than the configured cloud URL count as
 * integrators and get PNG scan images instead of raw files. The work blocks on network futures and
 * needs IonClient already created.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;

import java.io.File;
import java.util.List;

class ScanUploadRunnable implements Runnable {
    // These are the regex group indices for the parts of a tyre size, as processed from the sizing regex.
    private static int TYRE_WIDTH = 1;
    private static int TYRE_PROFILE = 2;
    private static int TYRE_DIAMETER = 3;
    private static int TYRE_SPEED_RATING = 4;
    private static int TYRE_LOAD_INDEX = 5;
    /**
     * Groups are width, profile, rim, a letter and a 2–3 digit number, e.g. "205/55R16V91" yields
     * 205, 55, 16, V and 91; the letter after the profile is matched but not captured.
     */
    private static String TYRE_SIZE_PATTERN = "([0-9]{3,3})/([0-9]{2,2})[A-Z]([0-9]{2,2})([A-Z])([0-9]{2,3})";

    private final VehicleScan _scan;
    private final String _url;

    public ScanUploadRunnable(VehicleScan scan, String url) {
        _scan = scan;
        _url = url;
    }

    public void run() {
        // IonClient must already have been created through get(Context). A disallowed URL skips
        // the upload and logs the same message as a failed one, leaving the scan unmarked.
        boolean isAllowed = IonClient.get().isIntegrationAllowed(_url);
        if (isAllowed && uploadScan(_scan, _url)) {
            SVLogger.d("ScanUploadRunnable#run", "Marking scan as uploaded.");
            // Also reached for validation and duplicate rejections, which uploadScan reports as
            // true.
            CloudUploader.get().markScanAsUploaded(_scan);
        }
        else {
            SVLogger.d("ScanUploadRunnable#run", "Upload failed!");
        }
    }

    // Uploading includes uploading photos, etc.
    private Boolean uploadScan(VehicleScan scan, String url) {
        SVLogger.d("ScanUploadRunnable#uploadScan", "Uploading a scan! Constructing request.");

        // Targets the caller's url rather than the configured cloud URL; isScanForIntegrator
        // compares the two to pick file formats.
        Builders.Any.B request = IonClient.get().req("POST", url, "/scan/upload");

        try {
            // Building the body is inside the try, so malformed scan data returns false instead of
            // leaving run().
            addDataToBody(request, scan);

            SVLogger.d("ScanUploadRunnable#uploadScan", "Uploading!");

            Future<Response<String>> future = request.asString().withResponse();
            // Blocks this thread until the multipart body is sent and the reply read; connection
            // errors surface as exceptions and end in false.
            Response<String> response = future.get();

            if (response != null) {
                SVLogger.d("ScanUploadRunnable#uploadScan", "Response received.");
                HeadersResponse headers = response.getHeaders();

                SVLogger.d("ScanUploadRunnable#uploadScan", "Retrieved response headers.");
                if (headers != null && headers.code() == 200) {
                    // success!
                    SVLogger.d("ScanUploadRunnable#uploadScan", "Status code = 200, upload successful.");
                    return true;
                }
                else {
                    SVLogger.e("ScanUploadRunnable#uploadScan", "Something went wrong!");
                    SVLogger.e("ScanUploadRunnable#uploadScan", String.format("Status code = %s", headers.code()));
                    SVLogger.e("ScanUploadRunnable#uploadScan", String.format("Body = %s", response.getResult()));

                    // A plain substring search of the body, so any error text containing
                    // "Validation" counts.
                    if (response.getResult().contains("Validation")) {
                        SVLogger.d("ScanUploadRunnable#uploadScan", "Scan failed validation; stop trying to upload this scan.");
                        return true;
                    }
                    else if (response.getResult().contains("SequelizeUniqueConstraintError")) {
                        // We've already uploaded it, so the server rejected it, but we want to mark
                        // this scan as upload-completed.
                        SVLogger.d("ScanUploadRunnable#uploadScan", "This scan has already been uploaded, API rejected it, and we should flag it as already uploaded internally.");
                        return true;
                    }
                }
            }
        } catch (Exception err) {
            SVLogger.e("ScanUploadRunnable#uploadScan", "General upload error", err);
        }

        // Any other status, a missing response, or an exception while building or sending lands
        // here, so run leaves the scan unmarked.
        return false;
    }

    /**
     * An exception from any builder below, such as malformed customer JSON or a non-numeric depth,
     * propagates to uploadScan's catch and fails the whole upload.
     */
    private void addDataToBody(Builders.Any.B body, VehicleScan scan) {
        addParam(body, "time", getScanTime(scan));
        addParam(body, "vehicleMeta", getVehicleMetadata(scan));
        addParam(body, "scanMeta", getScanMetadata(scan));
        addParam(body, "clientMeta", getCustomerMetadata(scan));

        addTyres(body, scan);
        addTyreRawFiles(body, scan);
        addTyrePhotos(body, scan);
        addVehiclePics(body, scan);
    }

    private String getCustomerMetadata(VehicleScan scan) {
        // All four keys must be present and non-null: get() returns null for a missing key and
        // getAsString throws on JSON null, either failing the upload. name, email and phone go out
        // as clientName, clientEmail and clientPhone.
        String raw = scan.getCustomerMeta();
        JsonParser parser = new JsonParser();
        JsonObject source = parser.parse(raw).getAsJsonObject();

        JsonObject json = new JsonObject();

        addToJson(json, "location", source.get("location").getAsString());
        addToJson(json, "clientName", source.get("name").getAsString());
        addToJson(json, "clientEmail", source.get("email").getAsString());
        addToJson(json, "clientPhone", source.get("phone").getAsString());

        return json.toString();
    }

    private String getScanTime(VehicleScan scan) {
        String time = scan.getScanTime();
        SVLogger.d("ScanUploadRunnable#getScanTime", String.format("Scan time is: %s", time));
        return time;
    }

    /**
     * Both overloads drop null values, so the key is omitted instead of sent as JSON null.
     */
    private void addToJson(JsonObject json, String key, String value) {
        if(value != null) {
            json.addProperty(key, value);
        }
    }

    private void addToJson(JsonObject json, String key, Number value) {
        if(value != null) {
            json.addProperty(key, value);
        }
    }

    private String getVehicleMetadata(VehicleScan scan) {
        JsonObject json = new JsonObject();

        addToJson(json, "vrn", scan.getTyreRegNum());
        addToJson(json, "manufacturer", scan.manufacturer);
        addToJson(json, "model", scan.model);
        // strToInt turns empty or null year and mileage into null, dropping the key; non-numeric
        // text throws and fails the upload.
        addToJson(json, "year", strToInt(scan.year));
        addToJson(json, "vin", scan.vin);
        addToJson(json, "mileage", strToInt(scan.mileage));
        // Filenames only, without directories; the files themselves go under vehiclePic[] through
        // addVehiclePics.
        json.add("vehiclePics", getVehiclePhotosList(scan));

        return json.toString();
    }

    private String getScanMetadata(VehicleScan scan) {
        JsonObject json = new JsonObject();

        addToJson(json, "deviceId", scan.deviceId);
        addToJson(json, "deviceType", scan.deviceType);
        addToJson(json, "appVersion", scan.appVersion);
        addToJson(json, "firmwareVersion", scan.firmwareVersion);
        // Warning thresholds go out as hiTH and fail thresholds as loTH for each season.
        addToJson(json, "summerhiTH", scan.summerWarningThreshold);
        addToJson(json, "summerloTH", scan.summerFailThreshold);
        addToJson(json, "winterhiTH", scan.winterWarningThreshold);
        addToJson(json, "winterloTH", scan.winterFailThreshold);
        addToJson(json, "misalignedTH", scan.misalignedThreshold);
        addToJson(json, "misinflatedTH", scan.misinflatedThreshold);
        addToJson(json, "unevenTH", scan.unevenWearThreshold);

        return json.toString();
    }

    private void addTyres(Builders.Any.B body, VehicleScan scan) {
        // Fixed order, so tyre[] parts go out front_left, front_right, rear_left, rear_right; a
        // missing tyre is logged and skipped, giving fewer parts.
        String[] positions = {"front_left", "front_right", "rear_left", "rear_right"};
        for(String position : positions) {
            TyreScan tyreScan = scan.getTyreScan(position);
            if(tyreScan != null) {
                SVLogger.d("ScanUploadRunnable#addTyres", String.format("Trying to add tyre %s to JSON body.", position));
                // Every tyre is its own multipart parameter under the same repeated key, carrying
                // its JSON as text.
                addParam(body, "tyre[]", getTyre(tyreScan));
            }
            else {
                SVLogger.e("ScanUploadRunnable#addTyres", String.format("Could not find tyre %s!", position));
            }
        }
    }

    private String getTyre(TyreScan scan) {
        JsonObject json = new JsonObject();

        JsonArray images = getTyreImageList(scan);

        json.add("tyreMeta", getTyreMetadata(scan));
        json.add("tyreDepths", getTyreDepths(scan));
        json.add("tyrePics", images);

        SVLogger.d("ScanUploadRunnable#getTyre", String.format("Tyre position is %s", scan._tyre_position));
        // Derived by substring, so "rear_right" gives isFront and isLeft both false, hence axle 1
        // and hub 2; any position without "front" counts as rear and without "left" as right.
        Boolean isFront = scan._tyre_position.contains("front");
        Boolean isLeft = scan._tyre_position.contains("left");
        SVLogger.d("ScanUploadRunnable#getTyre", String.format("isFront = %s, isLeft = %s", isFront ? "true" : "false", isLeft ? "true" : "false"));

        // Axle:
        // 0 = front
        // 1 = rear
        int axle = isFront ? 0 : 1;

        // Hub:
        // 1 = left wheel
        // 2 = right wheel
        int hub = isLeft ? 1 : 2;

        int index = 0;

        SVLogger.d("ScanUploadRunnable#getTyre", String.format("axle %s, hub %s, index %s", axle, hub, index));

        addToJson(json, "axle", axle);
        addToJson(json, "hub", hub);
        addToJson(json, "index", index);

        // Inflation:
        // 0 = perfect
        // 1 = underinflation
        // 2 = overinflation
        int inflation = 0;
        // underinflated is checked first, so a tyre flagged both ways is sent as 1.
        if (scan.underinflated) {
            inflation = 1;
        }
        else if (scan.overinflated) {
            inflation = 2;
        }
        addToJson(json, "Inflation", inflation);

        // Misalignment:
        // 0 = false
        // 1 = true
        int misalignment = 0;
        if (scan.misaligned) {
            misalignment = 1;
        }
        addToJson(json, "misalignment", misalignment);

        // Season
        // 0 == summer
        // 1 == winter
        if (scan.season == 0 || scan.season == 1) {
            addToJson(json, "season", scan.season == 0 ? "summer" : "winter");
        }

        return json.toString();
    }

    private JsonObject getTyreMetadata(TyreScan scan) {
        JsonObject json = new JsonObject();

        // Size can be missing.
        String size = scan.size;
        // A size that doesn't match the pattern comes back unchanged from getTyreSizePart, so
        // strToInt throws on it and the upload fails. An empty size gives null for every numeric
        // part but sends speed as "".
        if (size != null) {
            addToJson(json, "width", strToInt(getTyreSizePart(size, TYRE_WIDTH)));
            addToJson(json, "profile", strToInt(getTyreSizePart(size, TYRE_PROFILE)));
            addToJson(json, "speed", getTyreSizePart(size, TYRE_SPEED_RATING));
            addToJson(json, "loadRating", strToInt(getTyreSizePart(size, TYRE_LOAD_INDEX)));
            addToJson(json, "rim", strToInt(getTyreSizePart(size, TYRE_DIAMETER)));
        }

        addToJson(json, "manufacturer", scan.manufacturer);
        addToJson(json, "comments", scan.comment);
        addToJson(json, "dotCode", scan.dotCode);

        if(scan.season == 0 || scan.season == 1) {
            addToJson(json, "season", scan.season == 0 ? "summer" : "winter");
        }

        return json;
    }

    // Extracts one part of a tyre size, using the standard sizing regex.
    private String getTyreSizePart(String size, int part) {
        // replaceAll swaps the matched text for just group number part: "205/55R16V91" with part 3
        // gives "16". Text around a match is kept, and a string with no match is returned as is.
        return size.replaceAll(TYRE_SIZE_PATTERN, "$" + part);
    }

    private Integer strToInt(String s) {
        // Null or empty gives null, so addToJson skips the key; anything else must parse as an int
        // or NumberFormatException escapes.
        return s == null || s.isEmpty() ? null : Integer.parseInt(s);
    }

    private JsonArray getTyreDepths(TyreScan tyre) {
        JsonArray depths = new JsonArray();
        List<String> results = tyre._results;
        int len = results.size();
        for(int i = 0; i < len; i++) {
            // Null readings are skipped, so ["3.1", null, "2.9"] becomes [3.1, 2.9] and later
            // values shift position.
            if (results.get(i) != null) {
                depths.add(new JsonPrimitive(Float.parseFloat(results.get(i))));
            }
        }
        return depths;
    }

    private String getScanImagePathForIntegrator(String rawPath) {
        boolean forIntegrator = isScanForIntegrator();

        // Both candidates are built and one chosen: "/d/FrontLeft.obj" becomes "/d/FrontLeft.raw"
        // for the configured cloud and "/d/ScanFrontLeft.png" for an integrator.
        String objected = rawPath.replace(".obj", ".raw");
        String pnged = rawPath.replace("FrontRight.obj", "ScanFrontRight.png")
                .replace("FrontLeft.obj", "ScanFrontLeft.png")
                .replace("RearRight.obj", "ScanRearRight.png")
                .replace("RearLeft.obj", "ScanRearLeft.png");

        return forIntegrator ? pnged : objected;
    }

    private String getScanImageContentTypeForIntegrator() {
        // Uses the same test as getScanImagePathForIntegrator, so the content type matches the
        // file picked there.
        return isScanForIntegrator() ? "image/png" : "application/x-seldevo-raw";
    }

    private JsonArray getTyreImageList(TyreScan tyre) {
        JsonArray images = new JsonArray();

        // The scan image name goes through the same raw/PNG mapping used when attaching tyre scan
        // files.
        if (tyre._result_picture != null) {
            String pngified = getScanImagePathForIntegrator(tyre._result_picture);
            images.add(new JsonPrimitive(getFilename(pngified)));
        }

        if(tyre.tyrePhotoPath != null) {
            images.add(new JsonPrimitive(getFilename(tyre.tyrePhotoPath)));
        }

        return images;
    }

    private JsonArray getVehiclePhotosList(VehicleScan scan) {
        JsonArray photos = new JsonArray();

        List<String> vehiclePhotos = scan.getVehiclePhotos();
        int len = vehiclePhotos.size();
        for(int i = 0; i < len; i++) {
            // Names are listed whether or not the file exists; addFile skips missing files when
            // attaching.
            if (vehiclePhotos.get(i) != null) {
                photos.add(new JsonPrimitive(getFilename(vehiclePhotos.get(i))));
            }
        }

        return photos;
    }


    private void addVehiclePics(Builders.Any.B body, VehicleScan scan) {
        List<String> vehiclePhotos = scan.getVehiclePhotos();
        int len = vehiclePhotos.size();
        for(int i = 0; i < len; i++) {
            // Null entries are passed on and ignored inside addFile.
            addFile(body, "vehiclePic[]", "image/jpeg", vehiclePhotos.get(i));
        }
    }

    private void addTyreRawFiles(Builders.Any.B body, VehicleScan scan) {
        List<String> tyreImages = scan.getTyreImage();
        int len = tyreImages.size();

        for(int i = 0; i < len; i++) {
            String tyreImage = tyreImages.get(i);
            if(tyreImage != null) {
                String objify = getScanImagePathForIntegrator(tyreImage);
                // Tyre scan files and tyre photos share the tyrePic[] key, so the server receives
                // them as one repeated field.
                addFile(body, "tyrePic[]", getScanImageContentTypeForIntegrator(), objify);
            }
        }
    }

    private void addTyrePhotos(Builders.Any.B body, VehicleScan scan) {
        List<String> tyrePhotos = scan.getTyrePhotoPaths();
        int len = tyrePhotos.size();

        for(int i = 0; i < len; i++) {
            addFile(body, "tyrePic[]", "image/jpeg", tyrePhotos.get(i));
        }
    }

    private void addFile(Builders.Any.B body, String key, String type, String path) {
        // Ignores any null argument, so callers can pass list entries straight through.
        if(body == null || key == null || type == null || path == null) {
            return;
        }

        try {
            SVLogger.d("ScanUploadRunnable#addFile", String.format("Attempting to add %s.", path));
            File file = new File(path);
            // A missing file is logged and skipped instead of failing the upload.
            if(file.exists()) {
                SVLogger.d("ScanUploadRunnable#addFile", String.format("%s exists! Adding to request body with key = %s and content type = %s.", path, key, type));
                body.setMultipartFile(key, type, file);
            }
            else {
                SVLogger.d("ScanUploadRunnable#addFile", String.format("%s does not exist!", path));
            }
        } catch (Exception err) {
            SVLogger.e("ScanUploadRunnable#addFile", "Error addinng file?", err);
        }
    }

    private void addParam(Builders.Any.B body, String key, String value) {
        body.setMultipartParameter(key, value);
    }

    private String getFilename(String path) {
        // With no slash, lastIndexOf gives -1, so start is 0 and the whole string comes back; a
        // trailing slash gives an empty name.
        int start = path.lastIndexOf('/') + 1;
        return path.substring(start, path.length());
    }

    private boolean isScanForIntegrator() {
        // Exact string comparison, so the same server written with a trailing slash or different
        // case counts as an integrator.
        return !IonClient.get().getSvcloudURL().equals(_url);
    }
}
