/*
 * Builds and saves one vehicle scan at a time on top of VehicleDbHandler, and also offers lookups,
 * upload marking and table drops. The constructor makes sure the table exists. A caller first runs
 * InitCurrentScan, which makes a new VehicleScan stamped with the current time, then adds tyre
 * results and thresholds and may override the scan time. SaveVehicleScanSql then inserts the scan,
 * or updates it if a scan with the same time and registration is already stored. updateScan swaps
 * a stored scan in as the current one and saves it again.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult;

import android.content.Context;
import android.util.Log;

import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleDbHandler;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;

import java.util.List;

public class SqlResults {

    VehicleDbHandler resultsDB;
    String vehicleRegNumber;
    VehicleScan vehicleScan;


    public SqlResults(Context ctx) {
        resultsDB = new VehicleDbHandler(ctx);
        resultsDB.onCreateTable();

    }

    /**
     * Replaces any scan in progress. setScanTime, setThresholds, AddTyreResults and
     * SaveVehicleScanSql all dereference vehicleScan without a check, so one of these overloads
     * must run first.
     */
    public void InitCurrentScan(String reg) {
        this.vehicleRegNumber = reg;
        String date = getDateTime();
        this.vehicleScan = new VehicleScan(date, this.vehicleRegNumber);
    }

    public void InitCurrentScan(String reg, String customer) {
        this.vehicleRegNumber = reg;
        String date = getDateTime();
        this.vehicleScan = new VehicleScan(date, this.vehicleRegNumber, customer);
    }


    /**
     * Gives the current scan the time its folder and XML are named by ("yyyyMMdd_HHmmss", UTC),
     * so the record is found by that name.
     */
    public void setScanTime(String dateTime) {
        // The compact name form is parsed and written back in the same "yyyy-MM-dd HH:mm:ss"
        // pattern that getDateTime produces. That way the time-and-registration lookup in
        // SaveVehicleScanSql compares values of the same shape.
        vehicleScan.setScanTime(Constants.getDateTime("yyyy-MM-dd HH:mm:ss", true, Constants.parseDateTime(dateTime, true, "yyyyMMdd_HHmmss")));
    }

    public void setCustomerMeta(String customer) {
        // This is the only setter that tolerates no scan in progress; it silently does nothing
        // then.
        if(this.vehicleScan != null){
            this.vehicleScan.setCustomerMeta(customer);
        }
    }

    public void setThresholds(Double tyreMinA, Double tyreWarnA, Double tyreGoodA, Double tyreMinB, Double tyreWarnB, Double tyreGoodB, Double mm2in) {
       vehicleScan.setThresholds(tyreMinA,tyreWarnA,tyreGoodA,tyreMinB, tyreWarnB, tyreGoodB, mm2in);
    }


    public void AddTyreResults(String location, TyreScan tyreScan) {
        vehicleScan.setTyreScan(location, tyreScan);
    }

    public String getDateTime() {
        return Constants.getDateTime("yyyy-MM-dd HH:mm:ss");
    }

    public long SaveVehicleScanSql() {
        boolean scanExists = false;
        // Each save, whether insert or update, resets the flag to "0". A re-saved scan counts as
        // not uploaded until markScanAsUploaded sets "1" again.
        vehicleScan.setUploaded("0");
        String vehicleRegNum = vehicleScan.getTyreRegNum();
        String scanTime = vehicleScan.getScanTime();
        long vehicleScanId = -1;
        // Whether to insert or update is decided by scan time plus registration number. The id
        // returned comes from the tyre step, not from the vehicle row.
        scanExists = resultsDB.getSpecificScanCount(scanTime, vehicleRegNum)>0;

        if(! scanExists) {
            resultsDB.addVehicleScan(vehicleScan);
            vehicleScanId =  resultsDB.addTyreScans(vehicleScan);
        } else  {
            resultsDB.updateVehicleScan(vehicleScan);
            vehicleScanId = resultsDB.updateTyreScans(vehicleScan);
        }

        return vehicleScanId;
    }

    public long updateScan(VehicleScan oldScan){
        // From here on, AddTyreResults and the other setters act on oldScan itself.
        this.vehicleScan = oldScan;
        return this.SaveVehicleScanSql();
    }

    public List<VehicleScan> LoadVehicleScanSqlByRegNumber(String RegNumb) {
        return resultsDB.getScansPerRegNumber(RegNumb);
    }

    public List<VehicleScan> LoadVehicleScanSqlByRegNumber_Pattern(String RegNumb) {
        return resultsDB.getScansPerRegNumber_Pattern(RegNumb);
    }

    public List<VehicleScan> LoadVehicleScanSqlByRegNumber() {
        return resultsDB.getAllScans();
    }

    public List<VehicleScan> LoadVehicleScanSqlByTime(String ScanTime) {
        return resultsDB.getScanPerScanTime(ScanTime);
    }

    public void DropAllTables(){
        resultsDB.onDropTable();
        // Drops the vehicle table through this handler and the tyre table through the static
        // tyres_DB.
        VehicleDbHandler.tyres_DB.onDropTable();
    }

    public void markScanAsUploaded(VehicleScan scan) {
        scan.setUploaded("1");
        resultsDB.updateVehicleScan(scan);
    }

    public List<VehicleScan> getUnUploadedScans() {
        return resultsDB.getUnUploadedScans();
    }

    public VehicleScan getSpecificScan(String regNumber, String ScanTime) { // returns the single vehicle scan with a specific reg number and scan time, or null
        List<VehicleScan> scans = resultsDB.getSpecificScan(ScanTime, regNumber);
        Log.d("SqlResults", String.format("number of scans matching %s and %s: %s",regNumber, ScanTime, scans.size() ));
        // Zero matches and several matches both give null.
        return (scans.size() == 1) ? scans.get(0) : null;
    }

    public VehicleScan getSpecificScan(int id) { // returns the vehicle scan with a specific id
        return resultsDB.getScanById(id);
    }
}
