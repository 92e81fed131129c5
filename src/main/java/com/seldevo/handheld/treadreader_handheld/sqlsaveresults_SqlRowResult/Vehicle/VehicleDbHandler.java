/*
 * Manages an SQLite table of vehicle scans, one row per scan with a unique scan time, and works
 * with a TyreDbHandler that stores each tyre's scan separately. Writing a VehicleScan turns its
 * fields into ContentValues and puts each tyre's own scan time into the column named by that
 * tyre's map key. Reading runs a query through getScans, which rebuilds each row and fetches the
 * linked tyre scans from the tyre handler by those stored times. The tyre add, update and delete
 * methods only forward each tyre to the tyre handler, so vehicle rows and tyre rows are saved by
 * separate calls.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreDbHandler;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleDbHandler extends SQLiteOpenHelper {

    /**
     * Used to show a Toast with the error message when a query in getScans fails.
     */
    Context ctx;
    // Database version
    private static final int DATABASE_VERSION = 15;
    // Database Name
    public static final String DATABASE_NAME = "results";
    // Scans table name
    public static final String TABLE_SCANS = "vehicleScan";
    // Scans Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_UPLOADED = "uploaded";
    private static final String KEY_SCANTIME = "scan_time";
    private static final String KEY_TYREREGNUM = "reg_number";
    /**
     * Tyre column names. The keys of a VehicleScan's scan map are written directly as column
     * names, so they must be among these four to match existing columns.
     */
    public static final String[] KEY_Tyres = {"front_left", "front_right", "rear_left", "rear_right"};
    private static final String KEY_VEHICLE_META = "vehicle_meta";
    private static final String KEY_DEVICE_META = "device_meta";
    private static final String KEY_CUSTOMER_META = "customer_meta";
    private static final String KEY_THRESHOLDS_META = "thresholds_meta";
    /**
     * Static and replaced by each new VehicleDbHandler, so all instances share the tyre handler
     * that was created last.
     */
    public static TyreDbHandler tyres_DB;

    public VehicleDbHandler(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = context;
        tyres_DB = new TyreDbHandler(context);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        String queryString = generateCreateTableQueryText();

        db.execSQL(queryString);

    }

    /**
     * Builds the fixed columns, then one TEXT column per KEY_Tyres entry, each followed by a
     * comma. The last comma is then cut before ')' is added, giving '...rear_left TEXT,rear_right
     * TEXT)'. Because scan_time is UNIQUE, a second row with the same time is rejected. IF NOT
     * EXISTS makes repeated calls harmless.
     */
    public static String generateCreateTableQueryText(){
        String text = "";

        SVLogger.d("VehicleDbHandler#generateCreateTableQueryText", "Generating create query for vehicle scans table.");

        // Create Query
        text = "CREATE TABLE IF NOT EXISTS " + TABLE_SCANS + "("
                + KEY_ID +  " INTEGER PRIMARY KEY, "
                + KEY_SCANTIME  + " TEXT UNIQUE, "
                + KEY_TYREREGNUM + " TEXT, "
                + KEY_UPLOADED + " TEXT, "
                + KEY_VEHICLE_META + " TEXT, "
                + KEY_DEVICE_META + " TEXT, "
                + KEY_CUSTOMER_META + " TEXT, "
                + KEY_THRESHOLDS_META + " TEXT, ";

        StringBuilder sb = new StringBuilder(text);

        for (String s:KEY_Tyres){
            sb.append(s).append(" TEXT").append(",");
        }

        //To remove trailing comma
        sb.setLength(Math.max(sb.length() - 1, 0));

        sb.append(")");

        return sb.toString();
    }

    // Upgrade the table if it is out of date
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops the whole vehicle table and its rows before recreating it; no
        // data is migrated and the tyre table is not touched here.
        SVLogger.w("VehicleDbHandler#onUpgrade", "Attempting to drop and recreate table now.");

        // Drop older table if it already exists
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCANS);

        // Create table again
        onCreate(db);
    }

    public void closeDB(){
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    // Recreate the Scan table
    public void onCreateTable() {
        SVLogger.w("VehicleDbHandler#onCreateTable", "Attempting to create table now.");
        SQLiteDatabase db = this.getWritableDatabase();


        // Create Query
        String CREATE_TABLE = generateCreateTableQueryText();
        db.execSQL(CREATE_TABLE);

        // Also asks the tyre handler to create its table, so both tables exist after this call.
        tyres_DB.onCreateTable();

    }

    // Drop the Scan Table
    public void onDropTable() {
        SVLogger.w("VehicleDbHandler#onDropTable", "Attempting to drop table now.");
        SQLiteDatabase db = this.getWritableDatabase();
        // Drop table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCANS);
    }

    // Recreate all Tables
    public void destroyEverything() {
        // Drops both tables and recreates them. Any exception is only logged, so a failure partway
        // through can leave a table missing without the caller being told.
        try {
            SVLogger.w("VehicleDbHandler#destroyEverything", "Attempting to destroy everything!");
            // Drop tables
            this.onDropTable();
            tyres_DB.onDropTable();

            //Create tables again
            this.onCreateTable();
            tyres_DB.onCreateTable();

        } catch (Exception e) {
            SVLogger.e("VehicleDbHandler#destroyEverything", "Failed to destroy everything!", e);
        }
    }

    // Function to add column to table
    public boolean onAddColumn(String table, String columnName, String type) {

        // Returns false instead of throwing when the ALTER fails, for example when the column
        // already exists.
        boolean success = true;

        try {
            SVLogger.w("VehicleDbHandler#onAddColumn", "Attempting to add a column now.");

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("ALTER TABLE " + table + " ADD " + columnName + " " + type);
        } catch (Exception e) {
            success = false;
            SVLogger.e("VehicleDbHandler#onAddColumn", "Failed to add a column!", e);
        }

        return success;
    }

    /**
     * Runs the query only for its effect: the cursor is closed without reading any rows, and
     * errors are logged rather than thrown.
     */
    public void SelectQuery(String queryText) {

        try {
            SVLogger.d("VehicleDbHandler#SelectQuery", "Attempting to select things.");

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor crsr = db.rawQuery(queryText, null);
            crsr.close();
        } catch (Exception e) {
            SVLogger.e("VehicleDbHandler#SelectQuery", "Error whilst selecting things.", e);
        }
    }

    /** TYRE SCAN **/
    /**
     * Adding a scan row (of a specific tyre) in TABLE_SCANS
     */
    public long addTyreScans(VehicleScan scan) {
        SVLogger.d("VehicleDbHandler#addTyreScans", "Attempting to add tyre scans.");

        Map<String,TyreScan> scansList = scan.getScanList();

        // Each tyre in the map is passed to the tyre handler. The vehicle row itself is not
        // written here, and the method returns 0 whatever happens.
        for (String Tyre:scansList.keySet()){
            tyres_DB.addTyreScan(scansList.get(Tyre));
        }

        return 0;
    }

    /**
     * Updating a scan row (of a specific tyre) in TABLE_SCANS
     */
    public int updateTyreScans(VehicleScan scan) {
        Map<String,TyreScan> scansList = scan.getScanList();
        TyreScan vtyre;
        // Forwards each tyre's scan to the tyre handler's update; the vehicle row is left
        // unchanged and 0 is returned regardless of the outcome.
        for (String Tyre:scansList.keySet()){
            SVLogger.d("VehicleDbHandler#updateTyreScans", String.format("Attempting to update %s scan now.", Tyre));
            vtyre = scansList.get(Tyre);
            tyres_DB.updateTyreScan(vtyre);
        }
        return 0;
    }

    /**
     * Deleting a scan row (of a specific tyre) in TABLE_SCANS
     */
    public void deleteTyreScans(VehicleScan scan) {
        Map<String,TyreScan> scansList = scan.getScanList();
        for (String Tyre:scansList.keySet()){
            tyres_DB.deleteTyreScan(scansList.get(Tyre));
        }
    }

    /** VEHICLE SCAN **/
    /**
     * Adding a scan row in TABLE_SCANS
     */
    public long addVehicleScan(VehicleScan scan) {
        SVLogger.d("VehicleDbHandler#addVehicleScan", String.format("Scan time is %s.", scan.getScanTime()));
        SVLogger.d("VehicleDbHandler#addVehicleScan", String.format("Scan reg num is %s.", scan.getTyreRegNum()));

        // scan_time is UNIQUE, so inserting a scan whose time already exists makes insert return
        // -1 instead of a row id.
        ContentValues vehicle_values = UpdateContentValues(scan);
        SQLiteDatabase db = this.getWritableDatabase();
        long key = db.insert(TABLE_SCANS, null, vehicle_values);
        db.close();

        return key;
    }

    /**
     * Updating a scan row in TABLE_SCANS
     */
    public int updateVehicleScan(VehicleScan scan) {
        int result;
        SVLogger.d("VehicleDbHandler#updateVehicleScan", "Attempting to update vehicle scan.");

        ContentValues vehicle_values = UpdateContentValues(scan);
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches on scan time rather than id and returns the number of rows changed; 0 means no
        // row had that time.
        result = db.update(TABLE_SCANS, vehicle_values, KEY_SCANTIME + " = ?",
                new String[]{scan.getScanTime()});

        return result;
    }

    /**
     * Deleting a scan row in TABLE_SCANS
     */
    public void deleteVehicleScan(VehicleScan scan) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only the vehicle row with this scan time; the tyre rows are removed separately
        // through deleteTyreScans.
        db.delete(TABLE_SCANS, KEY_SCANTIME + " = ?", new String[] { scan.getScanTime() });
        db.close();
    }
    /**
     * Deleting all scan rows in TABLE_SCANS
     */
    public boolean ClearAllScans(){
        boolean success = true;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Delete All
            db.delete(TABLE_SCANS, null, null);
        } catch (Exception e){
            success = false;
            SVLogger.e("VehicleDbHandler#ClearAllScans", "Error", e);
        }
        return success;
    }

    /**
     * Getting a specific scan
     */
    public List<VehicleScan> getSpecificScan(String scan_time,String vehiclereg){
        // The registration is upper-cased before matching, so only rows stored in upper case are
        // found.
        String regnumber = vehiclereg.toUpperCase();
        String selectQuery = "SELECT  * FROM " + TABLE_SCANS + " WHERE " + KEY_SCANTIME
                + "=? AND " + KEY_TYREREGNUM + "=?";

        // The regex rewrites a compact time such as 12345678_901234 into 1234-56-78 90:12:34.
        // Input of any other shape passes through unchanged, so it matches only if stored scan
        // times use the dashed form.
        return getScans(selectQuery,
                scan_time.replaceAll("([0-9]{4,4})([0-9]{2,2})([0-9]{2,2})_([0-9]{2,2})([0-9]{2,2})([0-9]{2,2})","$1-$2-$3 $4:$5:$6"),
                regnumber);
    }

    public VehicleScan getScanById(int id) {

        // The id is formatted straight into the SQL text rather than bound. The method returns the
        // first matching row, or null when there is none.
        List<VehicleScan> scans = getScans(String.format("select * from %s where %s = %s",TABLE_SCANS, KEY_ID, id));

        if (scans.size() > 0) {
            return scans.get(0);
        }

        return null;
    }

    /**
     * Getting scans by scan time
     */
    public List<VehicleScan> getScanPerScanTime(String scantime) {
        String selectQuery = "SELECT  * FROM " + TABLE_SCANS + " WHERE " + KEY_SCANTIME + "=?";
        return getScans(selectQuery, scantime);
    }

    public List<VehicleScan> getScansPerRegNumber(String vehiclereg) {
        // Select per registration plate Query
        String selectQuery = "SELECT  * FROM " + TABLE_SCANS + " WHERE " + KEY_TYREREGNUM + "=?";
        return getScans(selectQuery, vehiclereg);
    }

    public List<VehicleScan> getScansPerRegNumber_Pattern(String vehiclereg) {
        // Select per like registration plate Query
        String selectQuery = "SELECT  * FROM " + TABLE_SCANS + " WHERE " + KEY_TYREREGNUM + " LIKE ?";
        // Appending % makes this a prefix match. SQLite LIKE ignores ASCII case by default, and
        // any % or _ in the input also acts as a wildcard.
        return getScans(selectQuery, vehiclereg + "%");
    }

    /**
     * Getting unuploaded scans
     */
    public List<VehicleScan> getUnUploadedScans(){
        // Keeps rows whose uploaded value differs from '1'. A NULL uploaded value fails the <>
        // comparison in SQL, so such rows are not returned either.
        String selectQuery = "SELECT  * FROM " + TABLE_SCANS + " WHERE " + KEY_UPLOADED + "<>'1'" ;
        return getScans(selectQuery);
    }

    /**
     * Getting all scans
     */
    public List<VehicleScan> getAllScans() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SCANS;
        return getScans(selectQuery);
    }

    /**
     * Shared reader for all queries: selectionArgs are bound to the ? placeholders in order, and
     * each row becomes a VehicleScan through UpdateResultRow. On error it shows a Toast, logs the
     * exception and returns the rows read so far. The list may be empty but is never null, and the
     * cursor is closed in every case.
     */
    private List<VehicleScan> getScans(String query, String... selectionArgs){
        List<VehicleScan> ResultList = new ArrayList<VehicleScan>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(query, selectionArgs);
            if (c != null && c.moveToFirst()) {
                do {
                    ResultList.add(UpdateResultRow(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
            SVLogger.e("VehicleDbHandler#getScans", "Error.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ResultList;
    }

    /**
     * Getting scans count
     */
    public int getScansCountPerRegNumber(String vehiclereg) {
        // Count per registration plate Query
        String selectQuery = "SELECT  * FROM " + TABLE_SCANS + " WHERE " + KEY_TYREREGNUM + "=?";
        return getScansCount(selectQuery, vehiclereg);
    }

    public int getSpecificScanCount(String scantime, String vehiclereg) {
        // Count per scan time and registration plate Query
        String selectQuery = "SELECT  * FROM " + TABLE_SCANS + " WHERE " + KEY_SCANTIME + "=? AND "
                + KEY_TYREREGNUM + "=?";
        return getScansCount(selectQuery, scantime, vehiclereg);
    }

    public int getAllScansCount() {
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SCANS;
        return getScansCount(selectQuery);
    }

    /**
     * Yields 0 when the query finds no rows or throws; errors are only logged.
     */
    private int getScansCount(String query, String... selectionArgs){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;
        int count = 0;
        try {
            c = db.rawQuery(query, selectionArgs);
            if (c != null && c.moveToFirst()) {
                c.close();
                count = c.getCount();
            } else if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            SVLogger.e("VehicleDbHandler#getScansCount", "Error", e);
        }
        return count;
    }

    /**
     *
     * @param scan to be parsed to the database
     * @return Is the returned ContentValue from the parsed data
     */
    private ContentValues UpdateContentValues(VehicleScan scan) {

        // Builds the full column set for both insert and update, so an update rewrites uploaded
        // and every meta column along with the scan time and registration.
        ContentValues values = new ContentValues();
        SVLogger.d("VehicleDbHandler#UpdateContentValues", String.format("Scan time is %s", scan.getScanTime()));
        SVLogger.d("VehicleDbHandler#UpdateContentValues", String.format("Scan reg num is %s",scan.getTyreRegNum()));

        values.put(KEY_SCANTIME, scan.getScanTime());
        values.put(KEY_TYREREGNUM, scan.getTyreRegNum());
        values.put(KEY_UPLOADED, scan.getUploaded());
        values.put(KEY_VEHICLE_META, scan.getVehicleMeta());
        values.put(KEY_DEVICE_META, scan.getDeviceMeta());
        values.put(KEY_CUSTOMER_META,scan.getCustomerMeta());
        values.put(KEY_THRESHOLDS_META,scan.getThresholds());

        Map<String,TyreScan> scansList = scan.getScanList();

        // Each tyre column holds the scan time of that tyre's scan
        for (String Tyre:scansList.keySet()){
            TyreScan vtyre = scansList.get(Tyre);
            // Tyres absent from the map get no value. On insert their column stays NULL; on update
            // it keeps its old value.
            values.put(Tyre, vtyre._scan_time);
        }

        return values;
    }

    private VehicleScan UpdateResultRow(Cursor c) {
        VehicleScan vscan = new VehicleScan();

        // Columns are looked up by name, so their order in the table does not matter here.
        vscan.setId(c.getInt(c.getColumnIndex(KEY_ID)));
        vscan.setScanTime(c.getString(c.getColumnIndex(KEY_SCANTIME)));
        vscan.setTyreRegNum(c.getString(c.getColumnIndex(KEY_TYREREGNUM)));
        vscan.setUploaded(c.getString(c.getColumnIndex(KEY_UPLOADED)));

        String tyreScanTime;
        TyreScan vtyreScan;
        Map<String,TyreScan> scans = new HashMap<>();

        // A non-empty stored time loads that tyre's scan from the tyre handler. Empty, NULL or
        // unmatched times leave the tyre out, so the rebuilt scan may hold fewer than four tyres.
        for (String Tyre:KEY_Tyres){
            tyreScanTime = c.getString(c.getColumnIndex(Tyre));
            if (tyreScanTime != null && !tyreScanTime.equals("")) {
                vtyreScan = tyres_DB.getTyreScan(tyreScanTime);

                if (vtyreScan != null) {
                    scans.put(Tyre, vtyreScan);
                }
            }
        }

        vscan.setVehicleMeta(c.getString(c.getColumnIndex(KEY_VEHICLE_META)));
        vscan.setDeviceMeta(c.getString(c.getColumnIndex(KEY_DEVICE_META)));
        vscan.setCustomerMeta(c.getString(c.getColumnIndex(KEY_CUSTOMER_META)));
        vscan.setThresholds(c.getString(c.getColumnIndex(KEY_THRESHOLDS_META)));

        vscan.setScanList(scans);

        return vscan;
    }
}
