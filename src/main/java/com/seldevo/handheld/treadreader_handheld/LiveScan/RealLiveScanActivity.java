/*
 * Runs one vehicle tread scan. It adds the tyre-location and decision fragments, creates a
 * receiving folder for this scan, and seeds an SqlResults record with placeholder entries for four
 * road tyres. ChangeTyreLoc then passes each tyre's measured depths into that record. The starting
 * tyre comes from the launching intent on a rescan and from tyreDirectionPreferences otherwise,
 * and the location string from getCurrentTyreLoc picks both the car background and the database
 * position key. Registration, scan time, working folder, customer JSON, the results object and
 * per-tyre minimums are static, so they outlive the activity instance and are reachable through
 * public static members.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.NewScanDetails.NewScanDetailsActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.Bitmaps;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.TreadDepthCarTab;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.XWalkViewFragment;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleDbHandler;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;
import com.seldevo.middlewaredemo.DeviceCommunication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Implements callbacks from both live-scan fragments, the XWalk view and the device link; each
 * fragment callback either stores a minimum depth, switches which containers are visible, or
 * passes a scan result into sqlClass.
 */
public class RealLiveScanActivity extends LiveScanActivity implements

        LiveScanTyreLocationFragment.OnFragmentInteractionListener,
        LiveScanDecisionFragment.OnLiveScanDecisionFragmentInteractionListener,
        LiveScanTyreLocationFragment.MinimumTreadDepths,
        LiveScanDecisionFragment.ManageDisplay,
        XWalkViewFragment.RenderComplete,
        DeviceCommunication.OnCommunicationInteractionListener,
        LiveScanDecisionFragment.AddToDatabase {


    /**
     * Intent extra key for the tyre ordinal to start from; it is read only when the Rescan flag is
     * set.
     */
    public static final String StartTyreExtras = "StartTyreExtras";
    public static String spareTyreExtras = "SpareTyreExtras";
    public static final String ContiExtras = "ContiExtras";
    public static final String ScanSequenceExtras = "ScanSequenceExtras";
    public static final String RegNumExtras = "RegNumExtras";
    /**
     * Results object for the current scan, created by InitializeResultsDB from Init. The rescan
     * path of onCreate does not create one, so it uses whatever object an earlier Init left in
     * this static field.
     */
    public static SqlResults sqlClass;
    /**
     * Timestamp taken in Init; it names the receiving folder and the XML file edited by
     * editXmlFileOnSD, and it is handed to sqlClass.setScanTime.
     */
    public static String dateTime;
    /**
     * JSON object text from the ContiExtras extra; setCustomerMetaOnScan parses it and adds a
     * location property before storing it.
     */
    public static String customerJson;

    /**
     * Registration read from RegNumExtras; editXmlFileOnSD uses this value, not regNumStr, to
     * build the XML file name.
     */
    private static String regNum;

    public static String getRegNum() {
        return regNum;
    }

    /**
     * Absolute path DCIM/ReceivedData/<registration>_<dateTime>, built in Init in the same form as
     * the folder passed to Initialize_RscvingFolder.
     */
    public static String currentWorkingFolder;

    /**
     * True when the launching intent carries the Rescan flag; it picks where the starting tyre
     * comes from and suppresses the error toast in both ChangeTyreLoc overloads.
     */
    private boolean rescan;

    /**
     * Lowest tread depth per tyre as reported by LiveScanTyreLocationFragment. These are static,
     * start at 0.0 and keep their last value across activity instances until a callback overwrites
     * them.
     */
    private static double flMin, frMin, rlMin, rrMin, spMin;

    @Override
    public void frontLeftMinimumTreadDepth(double min) {
        Log.d("FLMIN",Double.toString(min));
        flMin = min;
    }

    @Override
    public void rearLeftMinimumTreadDepth(double min) {
        rlMin = min;
    }

    @Override
    public void rearRightMinimumTreadDepth(double min) {
        rrMin = min;
    }

    @Override
    public void frontRightMinimumTreadDepth(double min) {
        frMin = min;
    }

    @Override
    public void spareTyreMinimumTreadDepth(double min) {
        spMin = min;
    }

    /**
     * Static getters let code without a reference to this activity read the stored minimums.
     */
    public static double getFlMin() {
        return flMin;
    }

    public static double getRlMin() {
        return rlMin;
    }

    public static double getRrMin() {
        return rrMin;
    }

    public static double getFrMin() {
        return frMin;
    }

    public static double getSpMin() {
        return spMin;
    }

    /**
     * Both fragments are created in onCreate or Init and added once; tyreLocFrag also displays
     * each tyre's minimum after a result arrives.
     */
    private LiveScanTyreLocationFragment tyreLocFrag;
    private LiveScanDecisionFragment liveDecisionFrag;

    /**
     * Starting direction and tyre, copied into LiveScanTyreLocationFragment's static current
     * fields before that fragment is added.
     */
    private NewScanDetailsActivity.ScanDirection initialScanDir;
    private LiveScanTyreLocationFragment.TyreLocation initialTyreLoc;

    /**
     * Reads the intent, picks the starting tyre, builds the fragments and wires the bottom bar. On
     * a rescan the fragments open with the decision panel visible, and no new folder, timestamp or
     * results object is made. Otherwise Init starts a fresh scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        Intent localIntent = getIntent();
        // Assumes a present intent also has an extras bundle; a missing RegNumExtras key makes
        // getString return null.
        regNum = localIntent != null ? localIntent.getExtras().getString(RegNumExtras) : "";
        Log.d("RealLiveScan Folder", regNum);

        customerJson = localIntent != null ? localIntent.getExtras().getString(ContiExtras) : "";
        // An absent Rescan flag reads as false.
        rescan = localIntent != null && localIntent.getExtras().getBoolean("Rescan");

        // locationKey and directionKey hold enum ordinals that index
        // values() below. A stored value outside the enum's range throws
        // ArrayIndexOutOfBoundsException in onCreate.
        SharedPreferences intialPrefs = getSharedPreferences("tyreDirectionPreferences", MODE_PRIVATE);
        Log.d("ScanLoc", Integer.toString(intialPrefs.getInt("locationKey", 0)));
        Log.d("ScanDir", Integer.toString(intialPrefs.getInt("directionKey", 0)));

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if(rescan) {
            // getInt returns 0 when StartTyreExtras is absent, which selects the first
            // TyreLocation constant.
            int rescanTyre = localIntent != null ? localIntent.getExtras().getInt(StartTyreExtras) : 0;

            initialTyreLoc = LiveScanTyreLocationFragment.TyreLocation.values()[rescanTyre];

        }

        // A fresh scan starts at the location ordinal stored in preferences, default 0.
        if(!rescan){
            initialTyreLoc = LiveScanTyreLocationFragment.TyreLocation.values()[intialPrefs.getInt("locationKey", 0)];
        }
        // Direction always comes from preferences, on a rescan as well.
        initialScanDir = NewScanDetailsActivity.ScanDirection.values()[intialPrefs.getInt("directionKey", 0)];


        // getTyreString returns "" for every location in this class, so setDetails receives the
        // registration and an empty location.
        String location = getTyreString(initialTyreLoc);
        super.setDetails(regNumStr, location);

        if(rescan) {
            // Same fragment setup as Init, without creating the folder, timestamp or results
            // database.
            tyreLocFrag = LiveScanTyreLocationFragment.newInstance("4", "5");
            LiveScanTyreLocationFragment.currentTyreLoc = initialTyreLoc;
            LiveScanTyreLocationFragment.currentScanDir = initialScanDir;

            addTyreLocationFragment();
            showTyreLocation(true);

            liveDecisionFrag = LiveScanDecisionFragment.newInstance("4", "5");
            addLiveDecisionFragment();

            // showDecision(false) followed by showDecision(true) leaves container4 visible,
            // containers 5 and 6 gone and a primary-colour background; ShowImgViewFragment runs
            // between the two calls.
            showDecision(false);

            ShowImgViewFragment();

            showDecision(true);
        } else {
            Init();
        }
        // Both listeners below share the same logic. The scan-car tab does nothing. The
        // single-scan tab, the history tab and any other tab open QuickScanActivity,
        // ScanHistoryActivity and NewSettingsActivity after OK in the exit dialog, but only while
        // Constants.getSendStartCommand() is true; otherwise a toast is shown.
        BottomBar bottomBar = findViewById(R.id.bottomBar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                if (tabId == R.id.tab_scan_car) {

                } else if (tabId == R.id.tab_single_scan) {
                    if (Constants.getSendStartCommand()) {
                        new AlertDialog.Builder(RealLiveScanActivity.this)
                                .setMessage(getResources().getString(R.string.exit_scan))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent settingsIntent = new Intent(RealLiveScanActivity.this, QuickScanActivity.class);
                                        startActivity(settingsIntent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Cancel moves the selection back to the scan-car tab, so
                                        // the bar again matches the screen that stays open.
                                        bottomBar.setDefaultTab(R.id.tab_scan_car);
                                    }
                                })
                                .create().show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_LONG).show();
                    }
                } else if (tabId == R.id.tab_scan_history) {
                    if (Constants.getSendStartCommand()) {
                        new AlertDialog.Builder(RealLiveScanActivity.this)
                                .setMessage(getResources().getString(R.string.exit_scan))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent historyIntent = new Intent(RealLiveScanActivity.this, ScanHistoryActivity.class);
                                        startActivity(historyIntent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        bottomBar.setDefaultTab(R.id.tab_scan_car);
                                    }
                                })
                                .create().show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (Constants.getSendStartCommand()) {
                        new AlertDialog.Builder(RealLiveScanActivity.this)
                                .setMessage(getResources().getString(R.string.exit_scan))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent settingsIntent = new Intent(RealLiveScanActivity.this, NewSettingsActivity.class);
                                        startActivity(settingsIntent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        bottomBar.setDefaultTab(R.id.tab_scan_car);
                                    }
                                })
                                .create().show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Reselect repeats the select handling, so a tab still selected after OK opened its
        // activity reacts again to a second tap.
        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                if (tabId == R.id.tab_scan_car) {

                } else if (tabId == R.id.tab_single_scan) {
                    if (Constants.getSendStartCommand()) {
                        new AlertDialog.Builder(RealLiveScanActivity.this)
                                .setMessage(getResources().getString(R.string.exit_scan))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent settingsIntent = new Intent(RealLiveScanActivity.this, QuickScanActivity.class);
                                        startActivity(settingsIntent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        bottomBar.setDefaultTab(R.id.tab_scan_car);
                                    }
                                })
                                .create().show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_LONG).show();
                    }
                } else if (tabId == R.id.tab_scan_history) {
                    if (Constants.getSendStartCommand()) {
                        new AlertDialog.Builder(RealLiveScanActivity.this)
                                .setMessage(getResources().getString(R.string.exit_scan))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent historyIntent = new Intent(RealLiveScanActivity.this, ScanHistoryActivity.class);
                                        startActivity(historyIntent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        bottomBar.setDefaultTab(R.id.tab_scan_car);
                                    }
                                })
                                .create().show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (Constants.getSendStartCommand()) {
                        new AlertDialog.Builder(RealLiveScanActivity.this)
                                .setMessage(getResources().getString(R.string.exit_scan))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent settingsIntent = new Intent(RealLiveScanActivity.this, NewSettingsActivity.class);
                                        startActivity(settingsIntent);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        bottomBar.setDefaultTab(R.id.tab_scan_car);
                                    }
                                })
                                .create().show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        Constants.updateRemainingScansLabel(this);
    }

    /**
     * Starts a fresh scan. dateTime is stamped before Initialize_RscvingFolder,
     * currentWorkingFolder and InitializeResultsDB, because all three depend on it; changing this
     * order would name the folder or scan record with a stale or null time.
     */
    private void Init() {
        tyreLocFrag = LiveScanTyreLocationFragment.newInstance("4", "5");
        LiveScanTyreLocationFragment.currentTyreLoc = initialTyreLoc;
        LiveScanTyreLocationFragment.currentScanDir = initialScanDir;

        addTyreLocationFragment();
        showTyreLocation(true);

        liveDecisionFrag = LiveScanDecisionFragment.newInstance("4", "5");
        addLiveDecisionFragment();

        dateTime = Constants.getInstance().getDateTime();

        // The folder name uses the same <registration>_<dateTime> form that currentWorkingFolder
        // builds on the next line.
        Initialize_RscvingFolder(regNumStr + "_" + dateTime, false);

        currentWorkingFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/ReceivedData/" + regNumStr + "_" + dateTime;

        Log.d("RealLiveScan Folder", currentWorkingFolder);

        InitializeResultsDB();

        LinearLayout carLayout = findViewById(R.id.container);

        // Show the car image highlighting the current tyre
        showDecision(false);
        // Chosen from the enum, this replaces the background that showDecision(false) just set
        // from the location string. Any location other than the first three branches, FrontRight
        // included, gets the front-right image.
        if (LiveScanTyreLocationFragment.currentTyreLoc == LiveScanTyreLocationFragment.TyreLocation.FrontLeft) {
            carLayout.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_front_left));
        } else if (LiveScanTyreLocationFragment.currentTyreLoc == LiveScanTyreLocationFragment.TyreLocation.RearLeft){
            carLayout.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_rear_left));
        } else if (LiveScanTyreLocationFragment.currentTyreLoc == LiveScanTyreLocationFragment.TyreLocation.RearRight){
            carLayout.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_rear_right));
        } else {
            carLayout.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_front_right));
        }
    }


    /**
     * Adds tyreLocFrag to container13. commit() only schedules the transaction, so the fragment's
     * views do not exist yet when this returns.
     */
    private void addTyreLocationFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.container13, tyreLocFrag);
        ft.commit();
    }

    private void showTyreLocation(boolean show) {
        FrameLayout container13 = findViewById(R.id.container13);

        if (show) {
            container13.setVisibility(View.VISIBLE);
        }
        else {
            container13.setVisibility(View.GONE);
        }
    }
    /**
     * Rewrites the scan's XML file in currentWorkingFolder with every match of oldString replaced.
     * Lines are joined without their line breaks, so the file is written back as a single line.
     * replaceAll treats oldString as a regular expression and newString as a replacement pattern,
     * so characters such as . or $ are special. If either argument is null, the joined text is
     * still written back without any replacement.
     */
    public static void editXmlFileOnSD(String oldString, String newString) {
        File FolderName = new File(currentWorkingFolder, regNum + "_" + dateTime + ".xml");


        Log.d("CURRENTFOLDER", "EDITING:" + FolderName.toString());
        if (regNumStr == null) {
            try {
                FileReader fr = new FileReader(FolderName);

                try (BufferedReader br = new BufferedReader(fr)) {
                    String line;
                    String text = "";
                    while ((line = br.readLine()) != null) {
                        text += line;
                    }
                    if (newString != null && oldString != null) {
                        text = text.replaceAll(oldString, newString);
                    }
                    FileWriter fw = new FileWriter(FolderName);
                    fw.write(text);
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("LiveScan", "XML File not found");
            }
        }

    }
    /**
     * Adds liveDecisionFrag to container4, the container that showDecision shows and hides.
     */
    private void addLiveDecisionFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.container4, liveDecisionFrag);
        ft.commit();
    }

    /**
     * true shows the decision container on a plain primary-colour background. false hides it,
     * shows containers 5 and 6 and paints the car image for the current tyre. Both spaced and
     * unspaced names match, for example "Rear Left" and "RearLeft"; any other value falls back to
     * the front-left image.
     */
    @Override
    public void showDecision(boolean show) {
        FrameLayout container4 = findViewById(R.id.container4);
        FrameLayout container5 = findViewById(R.id.container5);
        FrameLayout container6 = findViewById(R.id.container6);
        LinearLayout container = findViewById(R.id.container);

        if (show) {
            container4.setVisibility(View.VISIBLE);
            container5.setVisibility(View.GONE);
            container6.setVisibility(View.GONE);

            container.setBackgroundResource(R.color.colorPrimary);

        } else {
            container4.setVisibility(View.GONE);
            container5.setVisibility(View.VISIBLE);
            container6.setVisibility(View.VISIBLE);
            Log.d("LiveScan", "ShowDecision " + getCurrentTyreLoc());
                        Log.d("SCANDIR", " tyreloc:" + getCurrentTyreLoc());
                        if (Objects.equals(getCurrentTyreLoc(), "Front Right") || Objects.equals(getCurrentTyreLoc(),"FrontRight")) {
                            container.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_front_right));

                        } else if (Objects.equals(getCurrentTyreLoc(), "Front Left") || Objects.equals(getCurrentTyreLoc(),"FrontLeft")) {
                            container.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_front_left));

                        } else if (Objects.equals(getCurrentTyreLoc(), "Rear Right") || Objects.equals(getCurrentTyreLoc(),"RearRight")) {
                            container.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_rear_right));

                        } else if (Objects.equals(getCurrentTyreLoc(), "Rear Left") || Objects.equals(getCurrentTyreLoc(),"RearLeft")) {
                            container.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_rear_left));

                        } else {
                            container.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_front_left));

                        }
        }
    }

    /**
     * When the network comes back, the decision panel is shown again.
     */
    @Override
    protected void networkReconnected() {
      showDecision(true);
    }

    /**
     * Takes the depth readings for the current tyre, shows their minimum on the location fragment
     * and records them under the position given by the enum ordinal. MainMenuActivity.getMin picks
     * the minimum string. Any exception from it, from the fragment or from AddVehicleClick is
     * caught and logged, and outside a rescan it is also reported with a toast.
     */
    protected void ChangeTyreLoc(String image_path, String[] value_array) {
        try {
            // Arrays.asList wraps value_array without copying, so the list is fixed-size and later
            // writes to the array show through it.
            List<String> allResultValues = Arrays.asList(value_array);
            String minResult = MainMenuActivity.getMin(allResultValues);

            tyreLocFrag.ShowTyreLocMinResult(minResult);

            AddVehicleClick(allResultValues, minResult, image_path);

        } catch (Exception e) {
            Log.e("LiveScanActivity", "Error changing tyre Location");
            if(!rescan) {
                Toast.makeText(this, "Error, please rescan", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Last result from the fromHistory overload, kept so that addToDatabase can record it again
     * with the current per-tyre metadata; these stay null until that overload has completed once.
     */
    String imagePath;
    List<String> tyreResults;
    String minimumResult;

    /**
     * Like the three-argument form, but records the comment, manufacturer, speed rating, season
     * and DOT code held in the two fragments' static fields for the tyre named by the location
     * string. A name matching none of the four positions stores nothing, yet still updates the
     * cached fields. A null location throws on equals, and the catch turns that into the error
     * toast.
     */
    @Override
    protected void ChangeTyreLoc(String image_path, String[] value_array, int fromHistory) {
        try {
            List<String> allResultValues = Arrays.asList(value_array);
            String minResult = MainMenuActivity.getMin(allResultValues);

            tyreLocFrag.ShowTyreLocMinResult(minResult);

            Log.d("HISTORY", "CURRENT TYRE LOC " + getCurrentTyreLoc());
            if(getCurrentTyreLoc().equals("Front Left") || getCurrentTyreLoc().equals("FrontLeft")) {
                //Front left
            AddVehicleClick(allResultValues, minResult, image_path, LiveScanDecisionFragment.frontLeftComment, LiveScanTyreLocationFragment.flTyreManufacturer, LiveScanTyreLocationFragment.flSpeedRating, LiveScanDecisionFragment.getFlSeason(), "front_left", LiveScanTyreLocationFragment.flDotCode);
            } else if (getCurrentTyreLoc().equals("Rear Left") || getCurrentTyreLoc().equals("RearLeft")){
                // Rear left
            AddVehicleClick(allResultValues, minResult, image_path, LiveScanDecisionFragment.rearLeftComment, LiveScanTyreLocationFragment.rlTyreManufacturer, LiveScanTyreLocationFragment.rlSpeedRating, LiveScanDecisionFragment.getRlSeason(), "rear_left", LiveScanTyreLocationFragment.rlDotCode);
            } else if (getCurrentTyreLoc().equals("Rear Right") || getCurrentTyreLoc().equals("RearRight")){
                //Rear right
            AddVehicleClick(allResultValues, minResult, image_path, LiveScanDecisionFragment.rearRightComment, LiveScanTyreLocationFragment.rrTyreManufacturer, LiveScanTyreLocationFragment.rrSpeedRating, LiveScanDecisionFragment.getRrSeason(), "rear_right", LiveScanTyreLocationFragment.rrDotCode);
            } else if (getCurrentTyreLoc().equals("Front Right") || getCurrentTyreLoc().equals("FrontRight")){
                // Front right
            AddVehicleClick(allResultValues, minResult, image_path, LiveScanDecisionFragment.frontRightComment, LiveScanTyreLocationFragment.frTyreManufacturer, LiveScanTyreLocationFragment.frSpeedRating, LiveScanDecisionFragment.getFrSeason(), "front_right", LiveScanTyreLocationFragment.frDotCode);
            }
            // Cached only after AddVehicleClick returns, so an exception leaves the previous
            // result in place.
            imagePath = image_path;
            tyreResults = allResultValues;
            minimumResult = minResult;

        } catch (Exception e) {
            Log.e("LiveScanActivity", "Error changing tyre Location");
            if(!rescan) {
                Toast.makeText(this, "Error, please rescan", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Records the cached result again for the current tyre, taking notes, manufacturer, speed
     * rating, season and DOT code from the fragments' static fields. If the fromHistory overload
     * has never finished, the list, minimum and path passed on are null. Nothing here catches
     * exceptions, so a null location throws to the caller.
     */
    @Override
    public void addToDatabase(String notes, String tyreManufacturer, String speedRating, int season) {
        Log.d("HISTORY", "CURRENT TYRE: " + getCurrentTyreLoc());
        Log.d("HISTORY", "FULL TYRE ADD");
        if(getCurrentTyreLoc().equals("Front Left") || getCurrentTyreLoc().equals("FrontLeft")) {
            //Front left
            AddVehicleClick(tyreResults, minimumResult, imagePath, LiveScanDecisionFragment.frontLeftComment, LiveScanTyreLocationFragment.flTyreManufacturer, LiveScanTyreLocationFragment.flSpeedRating, LiveScanDecisionFragment.getFlSeason(), "front_left", LiveScanTyreLocationFragment.flDotCode);
        } else if (getCurrentTyreLoc().equals("Rear Left") || getCurrentTyreLoc().equals("RearLeft")){
            // Rear left
            AddVehicleClick(tyreResults, minimumResult, imagePath, LiveScanDecisionFragment.rearLeftComment, LiveScanTyreLocationFragment.rlTyreManufacturer, LiveScanTyreLocationFragment.rlSpeedRating, LiveScanDecisionFragment.getRlSeason(), "rear_left", LiveScanTyreLocationFragment.rlDotCode);
        } else if (getCurrentTyreLoc().equals("Rear Right") || getCurrentTyreLoc().equals("RearRight")){
            //Rear right
            AddVehicleClick(tyreResults, minimumResult, imagePath, LiveScanDecisionFragment.rearRightComment, LiveScanTyreLocationFragment.rrTyreManufacturer, LiveScanTyreLocationFragment.rrSpeedRating, LiveScanDecisionFragment.getRrSeason(), "rear_right", LiveScanTyreLocationFragment.rrDotCode);
        } else if (getCurrentTyreLoc().equals("Front Right") || getCurrentTyreLoc().equals("FrontRight")){
            // Front right
            AddVehicleClick(tyreResults, minimumResult, imagePath, LiveScanDecisionFragment.frontRightComment, LiveScanTyreLocationFragment.frTyreManufacturer, LiveScanTyreLocationFragment.frSpeedRating, LiveScanDecisionFragment.getFrSeason(), "front_right", LiveScanTyreLocationFragment.frDotCode);
        }
    }

    /**
     * Runs when the location fragment reports a tyre. It shows the status fragment, hides results
     * and decision, and sets the status to getTyreString's value, which is "" here.
     */
    @Override
    public void onFragmentInteraction(LiveScanTyreLocationFragment.TyreLocation tyreLoc) {
        ShowStatusFragment();

        showResults(false);
        String tyreString = getTyreString(tyreLoc);
        listFrag.setStatus(tyreString);

        showDecision(false);
    }


    /**
     * The switch has only a default branch, so every location maps to "". A null tyreLoc throws
     * NullPointerException when the switch reads its ordinal.
     */
    @Override
    public String getTyreString(LiveScanTyreLocationFragment.TyreLocation tyreLoc) {
        switch (tyreLoc) {
            default:
                return "";
        }
    }


    /**
     * Passes the image path straight to the inherited callFromCPP2.
     */
    @Override
    public void onFragmentInteraction_imageDisplay(String path) {
        callFromCPP2(path);
    }


    /**
     * Saves through SaveVehicleClick; the returned id is dropped and the activity stays open.
     */
    @Override
    public void onLiveScanDecisionFragmentInteraction_SaveExit() {
        SaveVehicleClick();
    }


    /**
     * Deletes the receiving folder before finishing, so an exit without saving leaves no scan
     * files behind.
     */
    @Override
    public void onLiveScanDecisionFragmentInteraction_Exit() {
        Delete_RscvingFolder(true);
        finish(); // Exit
    }


    /**
     * Returns to the status view for another reading. Nothing here changes the current tyre, the
     * folder or sqlClass, so the next result goes to the same position.
     */
    @Override
    public void onRescanClick() {
        showDecision(false);
        showResults(false);
        ShowStatusFragment(); // Decided to rescan tyre.
    }


    /**
     * Required by XWalkViewFragment.RenderComplete; this activity takes no action when rendering
     * finishes.
     */
    @Override
    public void renderComplete() {
    }

    /**
     * Creates a new SqlResults, starts a scan record for the registration and seeds front-left,
     * rear-left, rear-right and front-right with placeholders. Each placeholder has depths
     * ["0.0"], minimum "0", no image, empty notes, manufacturer and speed rating, and season 0; no
     * spare entry is seeded. Thresholds and customer metadata are written last, so a customerJson
     * that is not a JSON object fails only after the placeholders are added.
     */
    private void InitializeResultsDB() {

        // One fixed-size list instance is shared by all four placeholders.
        List<String> initList = Arrays.asList("0.0");

        sqlClass = new SqlResults(this);

        // Initialize tyre results object for all tyres.
        TyreScan frontLeftTyreResults = new TyreScan(
                sqlClass.getDateTime(),
                regNumStr,
                "front_left",
                initList,
                "0",
                null,"","","",0);

        TyreScan rearLeftTyreResults = new TyreScan(
                sqlClass.getDateTime(),
                regNumStr,
                "rear_left",
                initList,
                "0",
                null,"","","",0);

        TyreScan rearRightTyreResults = new TyreScan(
                sqlClass.getDateTime(),
                regNumStr,
                "rear_right",
                initList,
                "0",
                null,"","","",0);

        TyreScan frontRightTyreResults = new TyreScan(
                sqlClass.getDateTime(),
                regNumStr,
                "front_right",
                initList,
                "0",
                null,"","","",0);

        Bitmaps.recycleBitmaps();

        // The scan record is started and given its time before any AddTyreResults call.
        sqlClass.InitCurrentScan(regNumStr);
        sqlClass.setScanTime(dateTime);

        sqlClass.AddTyreResults("front_left", frontLeftTyreResults);
        sqlClass.AddTyreResults("rear_left", rearLeftTyreResults);
        sqlClass.AddTyreResults("rear_right", rearRightTyreResults);
        sqlClass.AddTyreResults("front_right", frontRightTyreResults);

        //Write thresholds to database
        setThresholdsOnScan(sqlClass);

        //Write customer meta to database
        setCustomerMetaOnScan(sqlClass);
    }

    /**
     * Reads thresholds from treadPreferences, defaulting to summer 1.6 to 3.0 and winter 3.0 to
     * 4.5 when a key is absent; the safety, reminder and critical margins are fixed at 1.0 and
     * cannot be set here.
     */
    private void setThresholdsOnScan(SqlResults sqlClass) {
        SharedPreferences treadPrefs = getSharedPreferences("treadPreferences", MODE_PRIVATE);

        double summerMinKey = TreadDepthCarTab.getDouble(treadPrefs, "summerMinKey", 1.6);
        double summerMaxKey = TreadDepthCarTab.getDouble(treadPrefs, "summerMaxKey", 3.0);
        double winterMinKey = TreadDepthCarTab.getDouble(treadPrefs, "winterMinKey", 3.0);
        double winterMaxKey = TreadDepthCarTab.getDouble(treadPrefs, "winterMaxKey", 4.5);
        double safetyMarginKey = 1.0;
        double reminderLimitKey = 1.0;
        double criticalMarginKey = 1.0;

        sqlClass.setThresholds(
                summerMinKey,
                summerMaxKey,
                winterMinKey,
                winterMaxKey,
                safetyMarginKey,
                reminderLimitKey,
                criticalMarginKey
        );
    }

    /**
     * Adds a "<contiLocation>, <country>" location property to the customer JSON and stores the
     * result as text. With no saved settings, for example, contiLocation is "" and country is "GB
     * United Kingdom", giving ", GB United Kingdom". getAsJsonObject throws IllegalStateException
     * if the text parses to anything other than a JSON object.
     */
    private void setCustomerMetaOnScan(SqlResults sqlClass) {
        SharedPreferences settings = getSharedPreferences("generalPreferences", MODE_PRIVATE);

        String country = settings.getString("coutnryStringKey", "GB United Kingdom");
        String contiLocation = settings.getString("contiLocationKey", "");

        // Adding contiLocation plus country code to customerJSON
        JsonObject customer = new JsonParser().parse(customerJson).getAsJsonObject();
        customer.addProperty("location", String.format("%s, %s", contiLocation, country));

        sqlClass.setCustomerMeta(customer.toString());
    }

    /**
     * Records a result under VehicleDbHandler.KEY_Tyres at the current tyre's enum ordinal, so the
     * key is correct only while the enum order lines up with KEY_Tyres. Season comes from
     * LiveScanDecisionFragment, and notes, manufacturer and speed rating are null. An ordinal
     * outside 0 to 3 only shows a toast; execution continues to the KEY_Tyres[k] lookup, and
     * anything thrown there reaches ChangeTyreLoc's catch.
     */
    private void AddVehicleClick(final List<String> value_array, String minTreadDepth, String image_path) {

        int k = LiveScanTyreLocationFragment.currentTyreLoc.ordinal();

        if (k < 0 || k > 3) {
            Toast.makeText(getApplicationContext(), "Invalid tyre location", Toast.LENGTH_SHORT).show();
        }

        Log.d("HISTORY ORDINAL", Integer.toString(k));

        String KEY_ID = sqlClass.getDateTime();
        String KEY_REG_NUMBER = regNumStr;
        String KEY_TYRE_POSITION = VehicleDbHandler.KEY_Tyres[k];

        Log.d("HISTORY POSITION", VehicleDbHandler.KEY_Tyres[k]);
        Log.d("HISTORY SEASON", Integer.toString(LiveScanDecisionFragment.getCurrentSeason()));

        // Add tyre scan results to temperoray object.
        TyreScan tyreResults = new TyreScan(
                KEY_ID,
                KEY_REG_NUMBER,
                KEY_TYRE_POSITION,
                value_array,
                minTreadDepth,
                image_path, null,null,null,LiveScanDecisionFragment.getCurrentSeason());

        Log.d("HISTORY","POSITION:"+ KEY_TYRE_POSITION);
        sqlClass.AddTyreResults(KEY_TYRE_POSITION, tyreResults);


    }

    /**
     * Records a result under the caller's tyrePosition string, the same keys InitializeResultsDB
     * seeded, so the stored key does not depend on enum order. The ordinal k serves only the range
     * toast and the log line, and that log line still indexes KEY_Tyres[k]. The DOT code is set on
     * the object after construction.
     */
    private void AddVehicleClick(final List<String> value_array, String minTreadDepth, String image_path, final String notes, final String tyreManufacturer, final String speedRating, final int season, final String tyrePosition, final String dotCode) {

        int k = LiveScanTyreLocationFragment.currentTyreLoc.ordinal();

        if (k < 0 || k > 3) {
            Toast.makeText(getApplicationContext(), "Invalid tyre location", Toast.LENGTH_SHORT).show();
        }

        Log.d("HISTORY ORDINAL", Integer.toString(k));

        String KEY_ID = sqlClass.getDateTime();
        String KEY_REG_NUMBER = regNumStr;
        Log.d("HISTORY POSITION", VehicleDbHandler.KEY_Tyres[k]);
        Log.d("HISTORY SEASON", Integer.toString(LiveScanDecisionFragment.getCurrentSeason()));

        // Add tyre scan results to temperoray object.
        TyreScan tyreResults = new TyreScan(
                KEY_ID,
                KEY_REG_NUMBER,
                tyrePosition,
                value_array,
                minTreadDepth,
                image_path, notes,tyreManufacturer,speedRating,season);

        tyreResults.dotCode = dotCode;

        String KEY_TYRE_POSITION = tyrePosition;
        Log.d("HISTORY","COMMENT " + notes);
        Log.d("HISTORY","POSITION:"+ KEY_TYRE_POSITION);
        sqlClass.AddTyreResults(KEY_TYRE_POSITION, tyreResults);
    }

    /**
     * Returns the id from SaveVehicleScanSql, or the initial 1 if that call throws
     * NullPointerException, for example when sqlClass was never created; any other exception
     * propagates.
     */
    private long SaveVehicleClick() {
        long id = 1;

        try {
            id = sqlClass.SaveVehicleScanSql();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }

        return id;
    }

    /**
     * Maps an unspaced location name to its scan string; for example "RearLeft" gives
     * "ScanRearLeft". Spaced names such as "Rear Left" and any other value return null, and a null
     * location makes the string switch throw NullPointerException.
     */
    private static String extraData() {
        String data = null;

        switch (getCurrentTyreLoc()) {
            case "FrontRight":
                data = "ScanFrontRight";
                break;
            case "FrontLeft":
                data = "ScanFrontLeft";
                break;
            case "RearRight":
                data = "ScanRearRight";
                break;
            case "RearLeft":
                data = "ScanRearLeft";
                break;
            case "SpareTyre":
                data = "ScanSpareTyre";
                break;
        }

        return data;
    }


}
