/*
 * Opens the "results" database and owns its tyreScan table, which holds one row per tyre and is
 * looked up by scan time. generateCreateTableQueryText defines the schema. onCreate, onCreateTable
 * and onUpgrade all use it, and onUpgrade first drops the table along with every row. Each time a
 * connection opens, onOpen tries to add the dotCode and photo columns so that tables made before
 * those columns existed gain them. Static flags stop the attempts once they have succeeded in this
 * process. setContentValues and readTyreScan map TyreScan fields to columns and back for the add,
 * get and update methods.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;

import java.util.ArrayList;
import java.util.List;

public class TyreDbHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 15;

    // Database Name
    public static final String DATABASE_NAME = "results";

    // Tyre scan table name
    public static final String TABLE_TYRESCAN = "tyreScan";

    // Table Keys
    private static final String KEY_TIMESCAN = "timeScan";
    private static final String KEY_REGNUMBER = "regNum";
    private static final String KEY_TYREPOS = "tyrePosition";
    private static final String KEY_TEST = "test";
    private static final String KEY_TEST2 = "test2";
    /**
     * setContentValues and readTyreScan both walk this array, so the stored result count is its
     * length. Only dotCode and photo are force-added to existing tables.
     */
    private static final String KEY_RESULTS[] = {"result_1", "result_2","result_3","result_4","result_5","result_6"};
    private static final String KEY_MINRESULT = "MinResult";
    private static final String KEY_RESULT_PIC = "img_path";
    private static final String KEY_COMMENT = "tyreComment";
    private static final String KEY_MANUFACTURER = "tyreManufacturer";
    private static final String KEY_SIZE = "tyreSize";
    private static final String KEY_SEASON = "tyreSeason";
    private static final String KEY_XML = "xmlLocation";
    private static final String KEY_DOT_CODE = "dotCode";
    private static final String KEY_PHOTO = "photo";
    /**
     * The flags are static, so they are shared by all handlers for the life of the process. Each
     * is set true once its column has been added or found to exist, after which no further ALTER
     * is tried.
     */
    private static boolean FORCED_ADD_DOT_CODE_COLUMN = false;
    private static boolean FORCED_ADD_PHOTO_COLUMN = false;

    public static String generateCreateTableQueryText() {
        SVLogger.d("TyreDbHandler#generateCreateTableQueryText" ,"Generating create table query.");
        String CreateScanTable = "CREATE TABLE IF NOT EXISTS ";

        CreateScanTable += TABLE_TYRESCAN + "(" ;
        CreateScanTable += KEY_TIMESCAN + " TEXT,";
        CreateScanTable += KEY_REGNUMBER + " TEXT,";
        CreateScanTable += KEY_TYREPOS + " TEXT,";

        for (String key : KEY_RESULTS ){
            CreateScanTable += key + " TEXT,";
        }
        CreateScanTable += KEY_MINRESULT + " TEXT,";
        CreateScanTable += KEY_RESULT_PIC + " TEXT,";
        CreateScanTable += KEY_COMMENT  + " TEXT,";
        CreateScanTable += KEY_MANUFACTURER + " TEXT,";
        CreateScanTable += KEY_SIZE + " TEXT,";
        CreateScanTable += KEY_SEASON + " INTEGER,";
        CreateScanTable += KEY_XML + " TEXT,";
        CreateScanTable += KEY_PHOTO + " TEXT,";
        // The last column has no trailing comma because ")" follows it directly.
        CreateScanTable += KEY_DOT_CODE + " TEXT"; // <-- dont add the comma
        CreateScanTable += ")";

        SVLogger.d("TyreDbHandler#generateCreateTableQueryText", String.format("Create table query is: '%s'", CreateScanTable));


        return CreateScanTable;

    }
    Context ctx;

    public TyreDbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CreateScanTable = generateCreateTableQueryText();
        db.execSQL(CreateScanTable);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       SVLogger.w("TyreDbHandler#onUpgrade", "Attempting to drop and recreate table now.");
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TYRESCAN);

        String generated = generateCreateTableQueryText();
        db.execSQL(generated);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on each new connection, before getReadableDatabase or getWritableDatabase return
        // it.
        forceAddColumns(db);
    }

    private boolean forceAddColumn(SQLiteDatabase db, String columnName, String columnType) {
        SVLogger.d("TyreDBHandler#forceAddColumn", String.format("Attempting to add column '%s (%s)' to database.", columnName, columnType));

        boolean result = true;
        // Each ALTER runs in its own transaction, which is always ended in finally.
        db.beginTransaction();
        try {
            db.execSQL(String.format("alter table \"%s\" add column \"%s\" %s", TABLE_TYRESCAN, columnName, columnType));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SVLogger.e("TyreDBHandler#forceAddColumn", String.format("Failed to add column '%s (%s)'.", columnName, columnType), e);
            // SQLite reports an existing column as a "duplicate column name" error. That case
            // counts as success, so the flag is set and the column is not tried again.
            if (e.getMessage().contains("duplicate")) {
                // Do nothing - column exists
                SVLogger.d("TyreDBHandler#forceAddColumn", "Looks like column already exists, we're good here.");
            } else {
                SVLogger.d("TyreDBHandler#forceAddColumn", "Some other kind of error!");
                result = false;
            }
        } finally {
            db.endTransaction();
        }
        return result;

    }

    private void forceAddColumns() {
        // Opening through getReadableDatabase also fires onOpen on a new connection, so the
        // columns may already be handled before this call.
        forceAddColumns(getReadableDatabase());
    }

    private void forceAddColumns(SQLiteDatabase db) {
        // A read-only connection skips the attempts and leaves the flags false, so the next
        // writable open tries again.
        if(db.isReadOnly()) {
            return;
        }

        if(!FORCED_ADD_DOT_CODE_COLUMN) FORCED_ADD_DOT_CODE_COLUMN = forceAddColumn(db, KEY_DOT_CODE, "text");
        if(!FORCED_ADD_PHOTO_COLUMN) FORCED_ADD_PHOTO_COLUMN = forceAddColumn(db, KEY_PHOTO, "text");
    }

    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    public void onCreateTable() {
        String CreateScanTable= generateCreateTableQueryText();
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(CreateScanTable);
    }

    public void onDropTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TYRESCAN);
    }

    /**
     * Any failure, including an existing column, is swallowed and reported only as false.
     */
    public boolean onAddColumn(String table_name, String column_name, String column_type){
        boolean retVal = false;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("ALTER TABLE " + table_name + " ADD " + column_name + " " + column_type);
            retVal = true;
        } catch (Exception e){
        }
        return retVal;
    }



    /**
     * Only non-null result columns go into the list, so a row with result_1 and result_3 set gives
     * a two-item list and their original columns are lost. If a column is missing, getColumnIndex
     * returns -1 and getString throws. Any exception here yields null, which callers treat as not
     * found.
     */
    private TyreScan readTyreScan(Cursor cursor) {
        TyreScan ret = null;
        try {
            List<String> allTyreScans = new ArrayList<>();
            String colVal;
            for(String key : KEY_RESULTS) {
                colVal = cursor.getString(cursor.getColumnIndex(key));
                if(colVal != null) {
                    allTyreScans.add(colVal);
                }
            }

            ret = new TyreScan(
                    cursor.getString(cursor.getColumnIndex(KEY_TIMESCAN)),
                    cursor.getString(cursor.getColumnIndex(KEY_REGNUMBER)),
                    cursor.getString(cursor.getColumnIndex(KEY_TYREPOS)),
                    allTyreScans,
                    cursor.getString(cursor.getColumnIndex(KEY_MINRESULT)),
                    cursor.getString(cursor.getColumnIndex(KEY_RESULT_PIC)),
                    cursor.getString(cursor.getColumnIndex(KEY_COMMENT)),
                    cursor.getString(cursor.getColumnIndex(KEY_MANUFACTURER)),
                    cursor.getString(cursor.getColumnIndex(KEY_SIZE)),
                    cursor.getInt(cursor.getColumnIndex(KEY_SEASON)),
                    cursor.getString(cursor.getColumnIndex(KEY_XML)),
                    cursor.getString(cursor.getColumnIndex(KEY_PHOTO)),
                    cursor.getString(cursor.getColumnIndex(KEY_DOT_CODE))
            );
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Writes at most KEY_RESULTS.length results, in list order, and clears the result columns past
     * the end of the list. A null list leaves every result column out of the row.
     */
    private ContentValues setContentValues(TyreScan scan) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESCAN, scan._scan_time);
        values.put(KEY_REGNUMBER, scan._vehicleRegNum);
        values.put(KEY_TYREPOS, scan._tyre_position);

        List<String> scanResults = scan.getTyreScans();
        int i = 0;

        if(scanResults != null) {
            i = 0;
            // With a list of 4, result_1 to result_4 are filled and result_5 and result_6 are
            // written as null. With 8 items, only the first 6 are stored.
            int len = scanResults.size();
            for (String key : KEY_RESULTS) {
                if (i < len) {
                    values.put(key, scanResults.get(i));
                } else {
                    values.putNull(key);
                }

                i++;
            }

        }

        values.put(KEY_MINRESULT, scan._minResult);
        values.put(KEY_RESULT_PIC, scan._result_picture);
        values.put(KEY_COMMENT, scan.comment);
        values.put(KEY_MANUFACTURER, scan.manufacturer);
        values.put(KEY_SIZE, scan.size);
        values.put(KEY_XML, scan._xmlPath);
        values.put(KEY_PHOTO, scan.tyrePhotoPath);
        values.put(KEY_SEASON, scan.season);
        values.put(KEY_DOT_CODE, scan.dotCode);
        return values;
    }

    private int getTyreScansCount() {
        // Counts by fetching every row, so the cost grows with the table.
        String countQuery = "SELECT  * FROM " + TABLE_TYRESCAN;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public long addTyreScan(TyreScan scan) {
        ContentValues values = setContentValues(scan);
        // Inserting Row
        SQLiteDatabase db = this.getWritableDatabase();
        SVLogger.d("TyreDBHandler#addTyreScan", String.format("Adding tyre scan for registration %s with position = %s, scan time = %s", scan._vehicleRegNum, scan._tyre_position, scan._scan_time));
        // Makes sure dotCode and photo exist before the insert names them.
        forceAddColumns();
        try {
            // insertOrThrow throws instead of returning -1. Both paths close the connection, and a
            // failure returns -1.
            long id = db.insertOrThrow(TABLE_TYRESCAN, null, values);
            db.close(); // Closing database connection
            SVLogger.d("TyreDBHandler#addTyreScan", String.format("Added tyre ID %s.", id));
            return id;
        } catch (Exception e) {
            SVLogger.e("TyreDBHandler#addTyreScan", "Error thrown whilst inserting tyre row!", e);
            db.close(); // Closing database connection
            return -1;
        }
    }


    /**
     * The argument is matched against the timeScan column, and only the first matching row is
     * read.
     */
    public TyreScan getTyreScan(String id){
        return getTyreScan(TABLE_TYRESCAN, KEY_TIMESCAN, id);
    }

    private TyreScan getTyreScan(String selectFrom, String whereColumn, String whereVal) {
        SVLogger.d("TyreDBHandler#getTyreScan", String.format("Attempting to get tyre scan where %s = %s", whereColumn, whereVal));
        TyreScan scan = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "SELECT * FROM " + selectFrom + " WHERE " + whereColumn + "=?";
            cursor = db.rawQuery(sql, new String[]{ whereVal });

            // moveToFirst is false when nothing matches, so scan stays null.
            if (cursor != null && cursor.moveToFirst()) {
                scan = readTyreScan(cursor);
                if(scan != null)
                    SVLogger.d("TyreDBHandler#getTyreScan", String.format("Found scan where %s = %s", whereColumn, whereVal));
            }
        } catch (Exception e) {
            SVLogger.e("TyreDBHandler#getTyreScan", "Select error", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if(scan == null){
            SVLogger.e("TyreDBHandler#getTyreScan", String.format("Couldn't find scan where %s = %s", whereColumn, whereVal));
        }

        return scan;
    }

    public int updateTyreScan(TyreScan scan) {
        ContentValues values = setContentValues(scan);
        SQLiteDatabase db = this.getWritableDatabase();
        SVLogger.d("TyreDBHandler#updateTyreScan", String.format("Updating tyre, position is %s, time is %s", scan._tyre_position, scan._scan_time));
        // updating row
        return db.update(TABLE_TYRESCAN, values, KEY_TIMESCAN + " = ?",
                new String[]{ scan._scan_time});
    }


    public void deleteTyreScan(TyreScan scan) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row whose scan time matches, whatever its position.
        db.delete(TABLE_TYRESCAN, KEY_TIMESCAN + " = ?",
                new String[]{ scan._scan_time});
        db.close();
    }

    public  boolean ClearAllTyreScans(){
        SVLogger.d("TyreDBHandler#ClearAllTyreScans", "Attempting to clear all tyre scans.");
        boolean ret = false;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            // Deletes every row but keeps the table. Any exception gives false.
            db.delete(TABLE_TYRESCAN, null, null);

            ret = true;
        } catch (Exception e){
            SVLogger.e("TyreDBHandler#ClearAllTyreScans", "Error thrown", e);
            ret = false;
        }
        return ret;
    }

}
