/*
 * Shows a finished four-tyre scan, writes it to an XML report in the scan's working folder, keeps
 * the matching database record up to date, and produces a one- or two-page PDF and, through a
 * paired Bluetooth printer, a short label. onCreate loads preferences and thresholds, takes the
 * plate and comments from the intent extras, and wires the buttons and bottom bar. onResume then
 * takes the four Tyre objects and derives depths, labels, default comments and the stopping
 * distance; for a live scan it also rebuilds the XML file. Later edits patch that XML text in
 * place through editXmlFileOnSD, which finds the file from the plate and scan time held by
 * RealLiveScanActivity. Much of the state is static, so vehicle details, tyres, thresholds and the
 * printer object outlive one instance and are shared with callers of the static setters.
 * MyPrintDocumentAdapter draws the PDF pages from that shared state, and printerHandler turns the
 * printer library's messages into toasts and a device picker.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.LiveScan.LiveScanTyreLocationFragment;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre;
import com.seldevo.handheld.treadreader_handheld.LiveScan.QuickScanActivity;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.BaseActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.SettingsWifiNetworkActivity;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.TreadDepthCarTab;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.Utils.Primitives;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;
import com.zebra.zq110.ZQ110;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * One instance backs one report screen, but the static fields below carry over to the next
 * instance and are read by the static helpers even when no report is open.
 */
public class ReportActivity extends BaseActivity {

    /**
     * Voucher image decoded from voucherPath each time a scan page is drawn, and recycled straight
     * after drawing.
     */
    private Bitmap voucherImage;

    /**
     * Address of the chosen or restored printer. Label printing needs it to be non-null, and a
     * failed connection message sets it back to null.
     */
    private String bluetoothAddress;

    /**
     * Each tyre's depth string split into single readings, for example "4.1        3.9" becomes
     * {"4.1", "3.9"}; tempDepth holds the front-left readings. The array lengths give the reading
     * counts written to the XML.
     */
    private String[] tempRlDepths;
    private String[] tempRrDepths;
    private String[] tempFrDepths;
    private String[] tempDepth;

    /**
     * Shown only while the scan grid is on screen. Opening the confirm-details fragment hides it,
     * and going back to the grid shows it again.
     */
    private FloatingActionButton carInfoButton;
    private Button bluetoothConnectButton;
    FloatingActionButton uploadToTreadManagerButton;


    /**
     * Vehicle photo path, copied into the database record by updateCurrentScanRecord together with
     * the other vehicle details.
     */
    public static String carPhotoFilePath;

    /**
     * Season of each tyre as read in onResume: 0 selects the summer cut-offs, and any other value
     * selects the winter ones.
     */
    private int flSeason, rlSeason, frSeason, rrSeason;


    /**
     * Image paths from settings: headerPath is the page-header logo and voucherPath the voucher
     * drawn on the scan page. A path that does not decode gives null, so the header prints the
     * no-logo text and the voucher is skipped.
     */
    private String headerPath;
    private String voucherPath;

    //details
    private String phoneNo;
    private String email;
    private String website;
    private String operator;


    /**
     * Unit switches from generalPreferences. isMm picks millimetres over 32nds of an inch and
     * metres over feet; isKm only swaps the speed text in the stopping-distance note.
     */
    private boolean isMm;
    private boolean isKm;
    /**
     * True when the report was opened from history. In that case the firmware versions are not
     * recorded and the XML file is neither deleted nor regenerated.
     */
    private boolean isHistory;

    //car details
    public static String passedLicensePlate;

    /**
     * Stopping distance in whole metres as text, from determineStoppingDistance. The value 700
     * means every minimum depth was 0, and 0 means the depth array was null.
     */
    private String stoppingDistance;

    private String flDepths;
    private String rlDepths;
    private String rrDepths;
    private String frDepths;

    private String xmlFlDepth;
    private String xmlRlDepth;
    private String xmlRrDepth;
    private String xmlFrDepth;

    /**
     * Per-tyre make and size from intent extras, replaced in onResume only when an extra is
     * present. The XML and the PDF read make and size from the Tyre objects instead.
     */
    private String flManufacturer;
    private String rlManufacturer;
    private String rrManufacturer;
    private String frManufacturer;


    private static String flSize;
    private static String rlSize;
    private static String rrSize;
    private static String frSize;

    //comments
    private static String passedFrontLeftComment;
    /**
     * Comments passed in the intent extras. The PDF uses them, together with the tyre comments and
     * photos, to decide whether a second page is needed.
     */
    private static String passedRearLeftComment;
    private static String passedFrontRightComment;
    private static String passedRearRightComment;

    /**
     * Default comments chosen by determineTyreComments from each tyre's minimum depth and season
     * thresholds. They are written to the XML and drawn under each scan render.
     */
    private static String defaultFrontLeftComment;
    private static String defaultRearLeftComment;
    private static String defaultFrontRightComment;
    private static String defaultRearRightComment;

    //thresholds
    public static double summerMin;
    /**
     * Season thresholds in millimetres, loaded by loadThresholdPreferences. Each season's min is
     * its fail cut-off and its max the advisory cut-off. Because they are static, they hold
     * whatever the last report loaded.
     */
    public static double summerMax;
    public static double winterMin;
    public static double winterMax;

    private static ZQ110 zq110;
    /**
     * Preference key under which showBluetoothDialog saves the chosen address and LoadPreferences
     * reads it back.
     */
    private final static String previousBluetoothKey = "previousBluetoothKey";
    /**
     * Database client shared by the static record helpers. It is assigned in onCreate and must
     * exist before getVehicleScan runs with a non-null plate and scan time.
     */
    private static  SqlResults _dbClient;

    //passed details back
    public static String manufacturer;
    /**
     * Vehicle details set through the static setters. Each setter also writes all of these to the
     * current scan record.
     */
    public static String model;
    public static String mileage;
    public static String year;
    public static String vinNo;
    public static String firmwareVersions;

    /**
     * Each tyre's minimum tread in millimetres, set in onResume. These feed the pass/fail labels
     * in the XML.
     */
    public static double rlMin, flMin, frMin, rrMin;

    //warning codes
    private static String flWarning;
    /**
     * Wear warning text per tyre from determineTyreWearComments. It is empty when the code is not
     * 1, 2 or 3.
     */
    private static String rlWarning;
    private static String rrWarning;
    private static String frWarning;

    /**
     * Wear codes by position: 0 front left, 1 front right, 2 rear left, 3 rear right.
     */
    private final int[] treadWarningCodes = new int[4];

    /**
     * Minimum depths in the order front left, rear left, rear right, front right. The array stays
     * at its old value, possibly null, when any tyre is missing.
     */
    private double[] minDepths;

    /**
     * Vehicle photo set through setCarPhoto and drawn in the PDF header. It is never recycled
     * here, because both pages and later print jobs use the same bitmap.
     */
    private static Bitmap carPhoto;

    /**
     * Tyres are kept static, so a resume whose intent lacks a tyre extra reuses the tyre from the
     * previous resume.
     */
    private static Tyre flTyre;
    private static Tyre rlTyre;
    private static Tyre rrTyre;
    private static Tyre frTyre;

    //preferences
    public static final String BLUETOOTH_PREVIOUS_PREFERENCES = "previousBluetoothPreferences";
    /**
     * Preferences holding the last printer address. They are assigned in LoadPreferences and
     * written in showBluetoothDialog.
     */
    public SharedPreferences bluetoothConnectionPreferences;

    //Additional details
    Button generatePDFButton;
    Button printLabelBtn;

    /**
     * Advisory and fail cut-offs used by getPassFailLabel and setXMLPass for summer tyres. They are
     * read from the summer keys with the same defaults as summerMax and summerMin (3.0 and 1.6).
     */
    Double amberHighlight;
    Double redHighlight;

    // PDF drawing resources, cached across print jobs
    private Paint _paint;
    private Paint _colouredPaint;
    private Typeface _font;

    public ReportActivity() {

    }

    /**
     * PDF layout units in page pixels. titleBaseLine scales the drawText and drawBitmap positions;
     * leftMargin is the left edge and the spacing unit for the header contact lines.
     */
    final int titleBaseLine = 52;
    final int leftMargin = 52;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report);
        this.setWifiStatus(Constants.getWifiName(this));

        Intent intent = getIntent();

        // Preferences are read first, because they set the operator, units, highlight cut-offs and
        // printer address that later steps and the XML use.
        ReportActivity.this.LoadPreferences();
        loadThresholdPreferences();

        // getExtras must not be null. The plate has to be set before any scan-record update,
        // because getVehicleScan looks records up by plate.
        passedLicensePlate = intent.getExtras().getString("regNum");

        // The client must exist before setFirmwareVersions and setTyrePhotoPath, which write to
        // the database through it.
        _dbClient = new SqlResults(ReportActivity.this);

        passedFrontLeftComment = intent.getExtras().getString("flComment");
        passedRearLeftComment = intent.getExtras().getString("rlComment");
        passedFrontRightComment = intent.getExtras().getString("frComment");
        passedRearRightComment = intent.getExtras().getString("rrComment");

        isHistory = intent.getExtras().getBoolean("history");

        // A scan opened from history is not the live scan that these records and files belong to.
        if (!isHistory) {
            setFirmwareVersions(intent.getExtras().getString("firmwareVersions"));
        }

        // Stores each tyre photo path in the scan record. Nothing is stored when no record matches
        // the plate and scan time.
        setTyrePhotoPath("front_left", Bitmaps.flPicturePath);
        setTyrePhotoPath("front_right", Bitmaps.frPicturePath);
        setTyrePhotoPath("rear_left", Bitmaps.rlPicturePath);
        setTyrePhotoPath("rear_right", Bitmaps.rrPicturePath);

        android.util.Log.d("ReportActivity", String.format("Device serial number: %s.", Constants.getDeviceSerialNumber()));

        carInfoButton = findViewById(R.id.additional_details_button);
        generatePDFButton = findViewById(R.id.pdf_button);

        uploadToTreadManagerButton = findViewById(R.id.upload_to_treadmanager);

        // Confirming hands over to CloudUploader, which disconnects and uploads the scans.
        // Cancelling only closes the dialog.
        uploadToTreadManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(ReportActivity.this)
                        .setMessage("Are you sure you have finished this scan?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                CloudUploader.get().disconnectAndUploadScans(ReportActivity.this);

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        })
                        .create()
                        .show();
            }
        });

        // One button with two states. On the scan grid it prints the PDF. Elsewhere it returns to
        // the grid, restores the save icon and the details button, and copies the entered vehicle
        // details into the XML.
        generatePDFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_report);
                if (fragment instanceof ScanCompleteGridFragment) {
                    printDocument();
                } else {
                    openFragment(new ScanCompleteGridFragment(), "scanGrid");

                    generatePDFButton.setBackground(getResources().getDrawable(R.drawable.save_pdf));
                    carInfoButton.setVisibility(View.VISIBLE);

                    // These replace the vehicle's year, make, model and VIN in the XML, whether
                    // they still hold the placeholder words or the values of an earlier edit.
                    ReportActivity.editXmlFileOnSD("(?<=<vehicle year=\")[^\"]*", year);
                    // The lookahead keeps this match to the vehicle element: tyre elements also
                    // carry make=, but there it is followed by size= rather than model=. A null
                    // value leaves the old text, because editXmlFileOnSD skips the replacement.
                    ReportActivity.editXmlFileOnSD("(?<= make=\")[^\"]*(?=\" model=)", manufacturer);
                    ReportActivity.editXmlFileOnSD("(?<= model=\")[^\"]*", model);
                    ReportActivity.editXmlFileOnSD("(?<= VIN=\")[^\"]*", vinNo);

                    // Hides the soft keyboard that the details form may have left open.
                    View view = ReportActivity.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) ReportActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });

        // LABEL PRINTING
        printLabelBtn = (Button) findViewById(R.id.print_label_btn);
        // Prints only when a printer object exists and an address was chosen or restored. The
        // label holds the logo, scan time, operator, plate, lowest minimum depth and the Wi-Fi
        // name without its fixed prefix, followed by a signature line.
        printLabelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                if(zq110 != null && bluetoothAddress != null){
                    // Lowest of the four minimum depths, as given by Primitives.min. minDepths
                    // must already have been set by onResume.
                    Double passFail = Primitives.min(minDepths);
                    Resources res = getResources();
                    Bitmap src = ((BitmapDrawable) res.getDrawable(R.drawable.he_logo)).getBitmap();
                    zq110.printBitmap(src, 1, -1, 50, false);
                    zq110.printText("\n" + "Date:            " + RealLiveScanActivity.dateTime + "\n"
                            + "Operator:      " + operator + "\n"
                            + "Vehicle Reg:            " + passedLicensePlate + "\n"
                            + "Minimum tread depth:         " + Double.toString(passFail) +"\n"
                            + "TreadReader Device:     " + Constants.getWifiName(getApplicationContext()).replace("Treadreader_", "") +"\n"
                            + " \n Signed: \n \n -------------------------------\n \n \n \n \n ", 0, 0, 0, false);
                    zq110.printText("", 2, 0, 0, false);
                }
            }
        });

        //onClick method for car details button
        if (carInfoButton != null) {
            // Acts only on the scan grid: it opens the confirm-details fragment, switches the PDF
            // button to a tick, and hides itself until the grid returns.
            carInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_report);
                    if (fragment instanceof ScanCompleteGridFragment) {
                        openFragment(new ConfirmDetailsFragment(), "confirmDetailsFragment");

                        generatePDFButton.setBackground(getResources().getDrawable(R.drawable.ic_green_tick_circle));
                        carInfoButton.setVisibility(View.GONE);

                    }
                }
            });
        }

        //onClick method for bluetooth connect dialer

        bluetoothConnectButton = (Button) findViewById(R.id.bluetooth_connect);
        if (bluetoothConnectButton != null) {
            bluetoothConnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // zq110 is static and is created with this instance's printerHandler. It is
                    // released in onDestroy, so a later report makes its own.
                    if (zq110 == null) {
                        zq110 = new ZQ110(getApplicationContext(), printerHandler, null);
                    }
                    // The paired-device list comes back through printerHandler as message what =
                    // 7, which opens showBluetoothDialog.
                    zq110.findBluetoothPrinters();
                }
            });
        }


        // The scan grid is the first screen shown, and the PDF and details buttons change what
        // they do depending on whether it is showing.
        openFragment(new ScanCompleteGridFragment(), "initalReportScreen");

        // Setup bottom bar

        final BottomBar bottomBar = (BottomBar) findViewById(R.id.bottomBar_settings);

        // Selecting the scan-car or history tab does nothing. Leaving for a quick scan or for
        // settings asks for confirmation first, and cancelling sets the bar back to the scan-car
        // tab.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {

                switch (tabId) {

                    case R.id.tab_scan_car:
                        break;

                    case R.id.tab_single_scan:
                        new AlertDialog.Builder(ReportActivity.this)
                                .setMessage("Are you sure you have finished this scan?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                        // Order on confirm: finish this report, call
                                        // LiveScanTyreLocationFragment.nullDeets, start the next
                                        // screen, then recycle the shared scan bitmaps.
                                        Intent intent = new Intent(ReportActivity.this, QuickScanActivity.class);

                                        ReportActivity.this.finish();
                                        LiveScanTyreLocationFragment.nullDeets();

                                        startActivity(intent);
                                        Bitmaps.recycleBitmaps();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                        bottomBar.setDefaultTab(R.id.tab_scan_car);

                                    }
                                })
                                .create()
                                .show();
                        break;

                    case R.id.tab_scan_history:
                        break;

                    // Any other tab leads to the settings screen after the same confirmation.
                    default:
                        new AlertDialog.Builder(ReportActivity.this)
                                .setMessage("Are you sure you have finished this scan?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LiveScanTyreLocationFragment.nullDeets();


                                        Intent intent = new Intent(ReportActivity.this, NewSettingsActivity.class);

                                        ReportActivity.this.finish();

                                        startActivity(intent);
                                        Bitmaps.recycleBitmaps();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();

                                        bottomBar.setDefaultTab(R.id.tab_scan_car);

                                    }
                                })
                                .create()
                                .show();
                }
            }
        });

        // Reselecting the scan-car tab starts a new vehicle scan from the camera, after
        // confirmation.
        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                if(tabId == R.id.tab_scan_car){
                    new AlertDialog.Builder(ReportActivity.this)
                            .setMessage("Are you sure you have finished this scan?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LiveScanTyreLocationFragment.nullDeets();

                                    Intent intent = new Intent(ReportActivity.this, CameraActivity.class);

                                    ReportActivity.this.finish();

                                    startActivity(intent);
                                    Bitmaps.recycleBitmaps();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                }

            }
        });

        Constants.updateRemainingScansLabel(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Everything below is recomputed on each resume, so returning from another screen rebuilds
        // the labels, comments and, for live scans, the XML from the current tyres.
        Intent intent = getIntent();

        // A tyre extra replaces the static tyre only when present; otherwise the tyre from the
        // previous resume is kept.
        if(intent.getParcelableExtra("flTyre") != null) {
            flTyre = intent.getParcelableExtra("flTyre");
        }

        if(intent.getParcelableExtra("rlTyre") != null){
            rlTyre = intent.getParcelableExtra("rlTyre");
        }

        if(intent.getParcelableExtra("rrTyre") != null){
            rrTyre = intent.getParcelableExtra("rrTyre");
        }

        if(intent.getParcelableExtra("frTyre") != null){
            frTyre = intent.getParcelableExtra("frTyre");
        }

        // Readings are separated by eight spaces. Replacing those with commas before splitting
        // gives one token per reading.
        flDepths = flTyre.getDepths();
        Log.d("CURRENT", flTyre.getDepths());
        tempDepth = flDepths.replace("        ", ",").split(",");

        if(flTyre != null) {
            flSeason = flTyre.getSeason();
            flMin = flTyre.getMinTread();
            Log.d("HISTORY/REPORT", "FLMIN" + Double.toString(flMin));
            // Passes the d1..dN attribute text and the reading count to
            // RealLiveScanActivity.editXmlFileOnSD under the keys flDepths and noDepthsFl.
            RealLiveScanActivity.editXmlFileOnSD("flDepths", setXMLTreads(tempDepth, flTyre.getSeason()));
            setXMLNoTreadDepths("noDepthsFl", tempDepth);
            // Slot 0 of treadWarningCodes is front left. The code becomes the wear text drawn
            // under that tyre's scan.
            treadWarningCodes[0] = flTyre.getWarning();
            flWarning = determineTyreWearComments(treadWarningCodes[0]);
            // Season 0 picks the summer thresholds. With the defaults 1.6 and 3.0, a minimum of
            // 3.2 mm is below 3.0 + 0.5 and gets the approaching-amber comment.
            if (flTyre.getSeason() == 0) {
                defaultFrontLeftComment = determineTyreComments(flTyre.getMinTread(), summerMin, summerMax);
            } else {
                defaultFrontLeftComment = determineTyreComments(flTyre.getMinTread(), winterMin, winterMax);
            }
        }

        rlDepths = rlTyre.getDepths();
        tempRlDepths = rlDepths.replace("        ", ",").split(",");
        if(rlTyre != null) {
            rlSeason = rlTyre.getSeason();
            rlMin = rlTyre.getMinTread();
            Log.d("HISTORY/REPORT", "RLMIN" + Double.toString(rlMin));
            RealLiveScanActivity.editXmlFileOnSD("rlDepths", setXMLTreads(tempRlDepths, rlTyre.getSeason()));
            setXMLNoTreadDepths("noDepthsRl", tempRlDepths);
            // Rear left uses slot 2, rear right slot 3 and front right slot 1, matching the order
            // treadWarningCodes documents.
            treadWarningCodes[2] = rlTyre.getWarning();
            rlWarning = determineTyreWearComments(treadWarningCodes[2]);
            if (rlTyre.getSeason() == 0) {
                defaultRearLeftComment = determineTyreComments(rlTyre.getMinTread(), summerMin, summerMax);
            } else {
                defaultRearLeftComment = determineTyreComments(rlTyre.getMinTread(), winterMin, winterMax);
            }
        }

        rrDepths = rrTyre.getDepths();
        tempRrDepths = rrDepths.replace("        ", ",").split(",");
        if(rrTyre != null) {
            rrSeason = rrTyre.getSeason();
            rrMin = rrTyre.getMinTread();
            RealLiveScanActivity.editXmlFileOnSD("rrDepths", setXMLTreads(tempRrDepths, rrTyre.getSeason()));
            setXMLNoTreadDepths("noDepthsRr", tempRrDepths);
            treadWarningCodes[3] = rrTyre.getWarning();
            rrWarning = determineTyreWearComments(treadWarningCodes[3]);
            if (rrTyre.getSeason() == 0) {
                defaultRearRightComment = determineTyreComments(rrTyre.getMinTread(), summerMin, summerMax);
            } else {
                defaultRearRightComment = determineTyreComments(rrTyre.getMinTread(), winterMin, winterMax);
            }
        }

        frDepths = frTyre.getDepths();
        tempFrDepths = frDepths.replace("        ", ",").split(",");
        if(frTyre != null) {
            frSeason = frTyre.getSeason();
            frMin = frTyre.getMinTread();
            RealLiveScanActivity.editXmlFileOnSD("frDepths", setXMLTreads(tempFrDepths, frTyre.getSeason()));
            setXMLNoTreadDepths("noDepthsFr", tempFrDepths);
            treadWarningCodes[1] = frTyre.getWarning();
            frWarning = determineTyreWearComments(treadWarningCodes[1]);
            if (frTyre.getSeason() == 0) {
                defaultFrontRightComment = determineTyreComments(frTyre.getMinTread(), summerMin, summerMax);
            } else {
                defaultFrontRightComment = determineTyreComments(frTyre.getMinTread(), winterMin, winterMax);
            }
        }

        // Make and size extras override the stored fields only when present, so a resume without
        // them keeps the earlier values.
        if(getIntent().getExtras().getString("flManufacturer") != null){
            flManufacturer = intent.getExtras().getString("flManufacturer");
        }
        if(intent.getExtras().getString("rlManufacturer") != null){
            rlManufacturer = intent.getExtras().getString("rlManufacturer");
        }
        if(intent.getExtras().getString("rrManufacturer") != null){
            rrManufacturer = intent.getExtras().getString("rrManufacturer");
        }
        if(intent.getExtras().getString("frManufacturer") != null){
            frManufacturer = intent.getExtras().getString("frManufacturer");
        }
        if(intent.getExtras().getString("flSize") != null) {
            flSize = intent.getExtras().getString("flSize");
        }
        if(intent.getExtras().getString("frSize") != null) {
            frSize = intent.getExtras().getString("frSize");
        }

        if(intent.getExtras().getString("rlSize") != null) {
            rlSize = intent.getExtras().getString("rlSize");
        }
        if(intent.getExtras().getString("rrSize") != null) {
            rrSize = intent.getExtras().getString("rrSize");
        }

        // Any missing tyre throws here and leaves minDepths unchanged. A null minDepths makes
        // determineStoppingDistance return 0.
        try {
            minDepths = new double[]{flTyre.getMinTread(), rlTyre.getMinTread(),
                    rrTyre.getMinTread(), frTyre.getMinTread()};
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.registration_no_txt)).setText(passedLicensePlate);
        // Shows the plate on screen and sends it to RealLiveScanActivity.editXmlFileOnSD under
        // licensePlate.
        setXMLLicensePlate(passedLicensePlate);

        Log.d("Minimum Depths", Arrays.toString(minDepths));
        // For example, minimum depths whose lowest value is 1.6 mm give "99"; see
        // determineStoppingDistance for the working.
        stoppingDistance = Integer.toString(determineStoppingDistance(minDepths));


        //generate a tyre report xml file
        String versionName;
        try {
            // The app version name goes into the XML root element. A failed lookup writes an empty
            // version.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e("ReportActivity", e.toString());
            versionName = "";
        }

        // Each label uses the cut-offs of its tyre's season.
        String flPass = getPassFailLabel(flMin, flSeason);
        String rlPass = getPassFailLabel(rlMin, rlSeason);
        String frPass = getPassFailLabel(frMin, frSeason);
        String rrPass = getPassFailLabel(rrMin, rrSeason);

        Log.d("NODEPTHS", noDepths(tempDepth));

        if (!isHistory) { // the XML is the live scan's
            // generateXmlFileOnSD appends to the file, so the old XML for this plate and scan time
            // is deleted first. Without this, each resume would add another root element to the
            // same file.
            deleteXMLFile(RealLiveScanActivity.getRegNum(), RealLiveScanActivity.dateTime);
            // The four user comments are passed as null, because generateXmlFileOnSD reads them
            // from the Tyre objects instead.
            generateXmlFileOnSD(RealLiveScanActivity.getRegNum(), RealLiveScanActivity.dateTime, ReportActivity.this, versionName,
                    flPass, rlPass, rrPass, frPass, defaultFrontLeftComment, defaultRearLeftComment, defaultRearRightComment,
                    defaultFrontRightComment, noDepths(tempDepth), noDepths(tempRlDepths), noDepths(tempRrDepths),
                    noDepths(tempFrDepths), null, null, null, null, operator);

            // The new XML holds the literal words carYear, carMake, carModel and vinNo in the
            // vehicle element. These calls replace them with any details already entered.
            if(year != null) {
                ReportActivity.editXmlFileOnSD("carYear", year);
            }
            if(manufacturer != null) {
                ReportActivity.editXmlFileOnSD("carMake", manufacturer);
            }
            if(model != null) {
                ReportActivity.editXmlFileOnSD("carModel", model);
            }
            if(vinNo != null) {
                ReportActivity.editXmlFileOnSD("vinNo", vinNo);
            }
        }

        // Printer buttons start invisible and are shown only when a bonded device's name contains
        // the fixed text checked below. No adapter or Bluetooth turned off hides both buttons;
        // with no bonded devices only the connect button is hidden.
        if(bluetoothConnectButton != null) {
            bluetoothConnectButton.setVisibility(View.INVISIBLE);
            printLabelBtn.setVisibility(View.INVISIBLE);
            // Get the default adapter
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                // Handle the error
                bluetoothConnectButton.setVisibility(View.GONE);
                printLabelBtn.setVisibility(View.GONE);
            } else {

                if (!mBluetoothAdapter.isEnabled()) {
                    Log.d("BLUETOOTH", "NOT ENABLED");
                    // Bluetooth is not enabled :(
                    bluetoothConnectButton.setVisibility(View.GONE);
                    printLabelBtn.setVisibility(View.GONE);
                } else {

                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();


                    // The loop stops at the first matching device name; non-matching devices leave
                    // both buttons hidden.
                    if (pairedDevices.size() > 0) {
                        bluetoothConnectButton.setVisibility(View.GONE); printLabelBtn.setVisibility(View.GONE);
                        // There are paired devices. Get the name of each paired device.
                        for (BluetoothDevice device : pairedDevices) {
                            final String deviceName = device.getName();
                            Log.d("BLUETOOTH", String.valueOf(deviceName));
                            if (deviceName != null && deviceName.contains("XXZ")) {

                                bluetoothConnectButton.setVisibility(View.VISIBLE);
                                printLabelBtn.setVisibility(View.VISIBLE);
                                break;
                            }

                        }
                    } else {
                        // No paired devices.
                        bluetoothConnectButton.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * Both cut-offs use a strict less-than. With the summer defaults 1.6 and 3.0, 1.59 is Fail, 1.6
     * is Advisory, 2.99 is Advisory and 3.0 is Pass. Season 0 takes the summer cut-offs and any
     * other value the winter ones (defaults 3.0 and 4.5).
     */
    private String getPassFailLabel(Double min, int season){
        // Summer uses redHighlight and amberHighlight, and winter uses the static winterMin and
        // winterMax. Both summer pairs come from the same preference keys and defaults.
        Double failMax = (season == 0) ? redHighlight : winterMin;
        Double advisoryMax = (season == 0) ? amberHighlight : winterMax;

        return (min < failMax) ? "Fail" : (min < advisoryMax) ? "Advisory" : "Pass";
    }

    /**
     * Inch mode converts each millimetre value to 32nds of an inch: 4.0 mm / 25.4 = 0.1575 in,
     * and × 32 = 5.04, giving "5/32". Values are split on eight spaces; "N/A" stays as it is,
     * and any other value must parse as a float or NumberFormatException is thrown.
     */
    String getLocalisedDepths(Tyre tyre) {
        if(isMm) {
            return tyre.getDepths();
        }
        else {
            // The converted values are joined with four spaces instead of eight, for example "4.0
            // N/A" becomes "5/32    N/A".
            String[] depths = tyre.getDepths().split("        ");
            StringBuilder output = new StringBuilder();
            int numDepths = depths.length;

            for(int i = 0; i < numDepths; i++) {
                String depth = depths[i];
                if (depth.equals("N/A")) { // an unreadable tyre prints as it does in mm
                    output.append(depth);
                } else {
                    // Math.round rounds half up: 2.0 mm is 2.52 thirty-seconds and prints as 3/32.
                    float depthInches = Float.parseFloat(depth) / 25.4f;
                    int thirtySeconds = Math.round(depthInches * 32);

                    output.append(String.valueOf(thirtySeconds) + "/32");
                }

                if(i < numDepths - 1) {
                    output.append("    ");
                }
            }

            return output.toString();
        }
    }

    /**
     * Reads the settings and, when a printer address was saved, starts connecting to it. It runs
     * in onCreate before loadThresholdPreferences, and the connection result arrives later in
     * printerHandler.
     */
    private void LoadPreferences() {
        SharedPreferences detailPreferences = getApplicationContext().getSharedPreferences("detailsPreferences", Context.MODE_PRIVATE);
        SharedPreferences treadPreferences = getApplicationContext()
                .getSharedPreferences("treadPreferences", Context.MODE_PRIVATE);

        SharedPreferences generalPreferences = getApplicationContext().getSharedPreferences("generalPreferences", Context.MODE_PRIVATE);

        bluetoothConnectionPreferences = getApplicationContext().getSharedPreferences(BLUETOOTH_PREVIOUS_PREFERENCES,Context.MODE_PRIVATE);

        // Same summer keys and defaults as loadThresholdPreferences. These copies are the ones
        // getPassFailLabel reads.
        redHighlight = TreadDepthCarTab.getDouble(treadPreferences, "summerMinKey", 1.6);
        amberHighlight = TreadDepthCarTab.getDouble(treadPreferences, "summerMaxKey", 3.0);

        Log.d("ReportActivity", "Red cut-off" + Double.toString(redHighlight));
        Log.d("ReportActivity", "Amber cut-off" + Double.toString(amberHighlight));

        phoneNo = detailPreferences.getString("phoneKey", "No phone number saved");
        email = detailPreferences.getString("emailKey", "No email saved");
        website = detailPreferences.getString("websiteKey", "No website saved");
        // Each detail falls back to a fixed text when unset. The operator value appears on the
        // label, in the PDF header and in the XML.
        operator = detailPreferences.getString("operatorKey", "Apply in settings");

        // Sends the operator name to RealLiveScanActivity.editXmlFileOnSD under operatorName.
        RealLiveScanActivity.editXmlFileOnSD("operatorName", operator);

        headerPath = detailPreferences.getString("scanPathKey", "No header saved");
        voucherPath = detailPreferences.getString("voucherPathKey", "no Voucher selected");

        isMm = generalPreferences.getBoolean("mmKey", true);

        // Only the exact value "km" selects kilometres; any other value, including the default,
        // means miles.
        isKm = generalPreferences.getString("kmKey", "miles").equals("km");

        bluetoothAddress = bluetoothConnectionPreferences.getString(previousBluetoothKey, null);

        if (bluetoothAddress != null) {
            // Reuses a static printer object left by an earlier report, or creates one that
            // reports to this instance's printerHandler.
            if (zq110 == null) {
                zq110 = new ZQ110(getApplicationContext(), printerHandler, null);
            }

            zq110.connect(bluetoothAddress);
        }
        }


    /**
     * Populate the thresholds with user defined thresholds
     */
    public void loadThresholdPreferences() {
        // Sets the static season thresholds, with defaults of 1.6 and 3.0 for summer and 3.0 and
        // 4.5 for winter. TreadDepthCarTab.getDouble supplies the stored or default value.
        SharedPreferences threshold = getSharedPreferences("treadPreferences", Context.MODE_PRIVATE);

        ReportActivity.summerMin = TreadDepthCarTab.getDouble(threshold, "summerMinKey", 1.6);
        ReportActivity.summerMax = TreadDepthCarTab.getDouble(threshold, "summerMaxKey", 3.0);
        ReportActivity.winterMin = TreadDepthCarTab.getDouble(threshold, "winterMinKey", 3.0);
        ReportActivity.winterMax = TreadDepthCarTab.getDouble(threshold, "winterMaxKey", 4.5);

        android.util.Log.d("LiveScan", "Thresholds = summer min: " + Double.toString(summerMin) + ", summer max: " + Double.toString(summerMax) +
                ", winter min:  " + Double.toString(winterMin) + ", winter max: " + Double.toString(winterMax));
    }


    /**
     * Get the date
     */
    private String getDateTime() {
        // Date only, formatted year-month-day. It is used in the PDF name and the PDF header.
        return Constants.getDateTime("yyyy-MM-dd");
    }


    /**
     * Builds one numbered attribute per reading: {"4.1", "3.9"} gives d1="4.1" d2="3.9". Only 1 to
     * 6 readings are handled; any other count gives an empty string.
     */
    public String setXMLTreads(String[] tempDepth, int season){

        if(tempDepth.length == 1){
            return "d1=\"" + tempDepth[0] + "\"";
        }
        if(tempDepth.length == 2){
            return "d1=\"" + tempDepth[0] + "\" d2=\"" + tempDepth[1] + "\"";
        }
        if(tempDepth.length == 3){
            return "d1=\"" + tempDepth[0] + "\" d2=\"" + tempDepth[1] + "\" d3=\"" + tempDepth[2] + "\"";
        }
        if(tempDepth.length == 4){
            return "d1=\"" + tempDepth[0] + "\" d2=\"" + tempDepth[1] + "\" d3=\"" + tempDepth[2] + "\" d4=\"" + tempDepth[3] + "\"";
        }
        if(tempDepth.length == 5){
            return "d1=\"" + tempDepth[0] + "\" d2=\"" + tempDepth[1] + "\" d3=\"" + tempDepth[2] + "\" d4=\"" + tempDepth[3] + "\" d5=\"" + tempDepth[4] + "\"";
        }
        if(tempDepth.length == 6){
            return "d1=\"" + tempDepth[0] + "\" d2=\"" + tempDepth[1] + "\" d3=\"" + tempDepth[2] + "\" d4=\"" + tempDepth[3] + "\" d5=\"" + tempDepth[4] + "\" d6=\"" + tempDepth[5] + "\"";
        }

    return "";
    }


    /**
     * Puts every reading into a single d1 attribute, separated by spaces: {"4.1", "3.9"} gives
     * d1="4.1 3.9". generateXmlFileOnSD writes this form. Counts outside 1 to 6 give an empty
     * string.
     */
    public String setXMLTreads(String[] tempDepth){
        if(tempDepth.length == 1){
            return "d1=\"" + tempDepth[0] + "\"";
        }
        if(tempDepth.length == 2){
            return "d1=\"" + tempDepth[0] + " " + tempDepth[1] + "\"";
        }
        if(tempDepth.length == 3){
            return "d1=\"" + tempDepth[0] + " " + tempDepth[1] + " " + tempDepth[2] + "\"";
        }
        if(tempDepth.length == 4){
            return "d1=\"" + tempDepth[0] + " " + tempDepth[1] + " " + tempDepth[2] + " " + tempDepth[3] + "\"";
        }
        if(tempDepth.length == 5){
            return "d1=\"" + tempDepth[0] + " " + tempDepth[1] + " " + tempDepth[2] + " " + tempDepth[3] + " " + tempDepth[4] + "\"";
        }
        if(tempDepth.length == 6){
            return "d1=\"" + tempDepth[0] + " " + tempDepth[1] + " " + tempDepth[2] + " " + tempDepth[3] + " " + tempDepth[4] + " " + tempDepth[5] + "\"";
        }

        return "";
    }

    /**
     * Writes getPassFailLabel's label for each tyre, with a trailing ", ".
     */
    private void setXMLPass(){
        RealLiveScanActivity.editXmlFileOnSD("passFl", getPassFailLabel(flMin, flSeason) + ", ");
        RealLiveScanActivity.editXmlFileOnSD("passRl", getPassFailLabel(rlMin, rlSeason) + ", ");
        RealLiveScanActivity.editXmlFileOnSD("passRr", getPassFailLabel(rrMin, rrSeason) + ", ");
        RealLiveScanActivity.editXmlFileOnSD("passFr", getPassFailLabel(frMin, frSeason) + ", ");

        // Default comments and each tyre's own comment are sent under separate keys. A missing
        // tyre skips only its own comment.
        RealLiveScanActivity.editXmlFileOnSD("defaultFlComment", defaultFrontLeftComment);
        RealLiveScanActivity.editXmlFileOnSD("defaultRlComment", defaultRearLeftComment);
        RealLiveScanActivity.editXmlFileOnSD("defaultRrComment", defaultRearRightComment);
        RealLiveScanActivity.editXmlFileOnSD("defaultFrComment", defaultFrontRightComment);

        if(flTyre != null) {
            RealLiveScanActivity.editXmlFileOnSD("passedFlComment", flTyre.getComment());
        }
        if(rlTyre != null) {
            RealLiveScanActivity.editXmlFileOnSD("passedRlComment", rlTyre.getComment());
        }
        if(rrTyre !=null) {
            RealLiveScanActivity.editXmlFileOnSD("passedRrComment", rrTyre.getComment());
        }
        if(frTyre !=null) {
            RealLiveScanActivity.editXmlFileOnSD("passedFrComment", frTyre.getComment());
        }
        }

    private void setXMLNoTreadDepths(String wheel, String[] tempDepth){

        // Writes the reading count under the given key, for example 2 for {"4.1", "3.9"}.
        RealLiveScanActivity.editXmlFileOnSD(wheel, Integer.toString(tempDepth.length));

    }

    /**
     * The same count as text, used for the treaddepths attribute of each tyre element.
     */
    private String noDepths(String[] tempDepth){

        return Integer.toString(tempDepth.length);
    }

    private void setXMLLicensePlate(String passedLicensePlate){

        RealLiveScanActivity.editXmlFileOnSD("licensePlate", passedLicensePlate);

    }

    /** Set the tyre make and size values for fl, fr, rl, rr
     */
    private void setXMLTyreInfo(){

        // Missing tyres are skipped. Make and size come from the Tyre objects, not from the
        // intent-extra fields.
        if(flTyre!= null) {
            RealLiveScanActivity.editXmlFileOnSD("makeFL", flTyre.getManufacturer());
            RealLiveScanActivity.editXmlFileOnSD("sizeFL", flTyre.getSize());
        }
        if(rlTyre!= null) {
            RealLiveScanActivity.editXmlFileOnSD("makeRL", rlTyre.getManufacturer());
            RealLiveScanActivity.editXmlFileOnSD("sizeRL", rlTyre.getSize());
        }
        if(rrTyre!= null) {
            RealLiveScanActivity.editXmlFileOnSD("makeRR", rrTyre.getManufacturer());
            RealLiveScanActivity.editXmlFileOnSD("sizeRR", rrTyre.getSize());
        }
        if(frTyre!= null) {
            RealLiveScanActivity.editXmlFileOnSD("makeFR", frTyre.getManufacturer());
            RealLiveScanActivity.editXmlFileOnSD("sizeFR", frTyre.getSize());
        }
    }


    
     /**Opens the given fragment in the report container.
     */
     public void openFragment(final Fragment fragment, final String tag) {
        // The transaction is built and committed on the UI thread; the commit itself runs later,
        // so findFragmentById called right after this may still return the previous fragment. The
        // back-stack entry is named after the fragment's class.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                transaction.add(fragment, tag);
                transaction.replace(R.id.container_report, fragment);
                transaction.addToBackStack(fragment.getClass().getName());

                transaction.commit();
            }
        });
    }


    /**
     * Determines the default message for each tyre depending on its season and minimum tread depth.
     *
     * @param minTreadDepth The minimum tread depth.
     * @param fail          The failure threshold of the set season and tyre.
     * @param advisory      The advisory threshold of the set season and tyre.
     * @return The appropriate message for the tyre.
     */
    public String determineTyreComments(double minTreadDepth, double fail, double advisory) {
        String comment;

        if (minTreadDepth < fail) {
            comment = getResources().getString(R.string.default_red_comment);
        } else if (minTreadDepth < advisory) {
            comment = getResources().getString(R.string.default_amber_comment);
        } else if (minTreadDepth < (advisory + 0.5)) {
            comment = getResources().getString(R.string.default_approaching_amber_comment);
        } else {
            comment = getResources().getString(R.string.default_green_comment);
        }

        return comment;
    }


      /**
     * Determines the appropriate message for the int code of any tyre wear warnings generated by the Treadplate.
     *
     * @param code The int code of the warning generated by the Treadplate corresponding to a type of irregular wear.
     * @return The appropriate message for the type of irregular wear.
     */
    public String determineTyreWearComments(int code) {
        // Starts empty, so unknown codes, including 0, give no warning text.
        String comment = "";

        if (code == 1) {
            comment = getResources().getString(R.string.misalignment);
        } else if (code == 2) {
            comment = getResources().getString(R.string.underinflation);
        } else if (code == 3) {
            comment = getResources().getString(R.string.overinflation);
        }

        return comment;
    }

    private void deleteXMLFile(String regNum, String dateTime){
        // Uses the same folder and name scheme as generateXmlFileOnSD and editXmlFileOnSD: plate,
        // underscore, scan time, .xml. A missing file is left alone, and a failed delete is only
        // printed.
        File file = new File(RealLiveScanActivity.currentWorkingFolder, regNum + "_" + dateTime + ".xml");
        if(file.exists()) {
            if(file.delete()) {
                System.out.println("file Deleted :" + file.toString());
            } else {
                System.out.println("file not Deleted :" + file.toString());
            }
        }
    }

    /**
     * Writes the full scan XML: thresholds, one element per tyre with its depths, result, comments
     * and season, the plate, the vehicle placeholders, the operator and the device's Android ID.
     * It reads tempDepth, the other split arrays and all four Tyre objects, so onResume must have
     * set them and every tyre must exist.
     */
    private void generateXmlFileOnSD(String regNum, String dateTime, Context context, String versionName, String flPass, String rlPass, String rrPass, String frPass,
                                     String defaultFlComment, String defaultRlComment, String defaultRrComment, String defaultFrComment, String noFlDepth, String noRlDepth,
                                     String noRrDepth, String noFrDepth, String flComment, String rlComment, String rrComment, String frComment, String operator) {


        try {
            // A Notes subfolder is created next to the XML file when it is missing.
            File root = new File(RealLiveScanActivity.currentWorkingFolder, "Notes");
            if (!root.exists()) {
                root.mkdirs();
            }

            // Opened in append mode, which is why onResume deletes the old file first.
            File newFile = new File(RealLiveScanActivity.currentWorkingFolder, regNum + "_" + dateTime + ".xml");
            Log.d("CURRENTFOLDER", newFile.toString());
            //to open a file for writing to it
            FileWriter writer = new FileWriter(newFile, true);

            // Tyre order in the file is t0 front left, t1 rear left, t2 rear right, t3 front
            // right. Each element also holds a photo path built from the plate and scan time. The
            // stamp repeats dateTime in all three time attributes, and user comments and the
            // operator pass through xmlText.
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                    "<root version=\"" + versionName +"\" type=\"Tyre_Data\" desc=\"Acme Handheld Scan\">\r\n" +
                    "\t<stamp date=\"" + dateTime + "\" localtime=\"" + dateTime + "\" utctime=\"" + dateTime + "\" nTyres=\"4\"" +
                    " serial=\"" + SettingsWifiNetworkActivity.networkSSID + "\">\r\n" +
                    "\t\t<summer-thresholds fail=\"" + Double.toString(summerMin) + "\" recommended=\"" + Double.toString(summerMax) + "\"/>\r\n" +
                    "\t\t<winter-thresholds fail=\"" + Double.toString(winterMin) + "\" recommended=\"" + Double.toString(winterMax) + "\"/>\r\n" +
                    "\t\t<t0 desc=\"front_left\" treaddepths=\"" + noFlDepth  + "\" make=\"" + flTyre.getManufacturer() + "\" size=\"" + flTyre.getSize() + "\">\r\n" +
                    "\t\t\t<depths " + setXMLTreads(tempDepth) + " result=\"" + flPass + "\" defaultComment=\"" + defaultFlComment + "\" " +
                    "userComment=\"" + xmlText(flTyre.getComment()) + "\" tyreSeason=\"" + flTyre.getSeason() + "\"/>\r\n" +
                    "\t\t\t<paths obj=\"DCIM/ReceivedData/" + regNum + "_" + dateTime + "/ScanFrontLeft.png\"/>\n" +
                    "\t\t</t0>\n" +
                    "\t\t<t1 desc=\"rear_left\" treaddepths=\"" + noRlDepth + "\" make=\"" + rlTyre.getManufacturer() + "\" size=\"" + rlTyre.getSize() + "\">\r\n" +
                    "\t\t\t<depths " + setXMLTreads(tempRlDepths) + " result=\"" + rlPass + "\" defaultComment=\"" + defaultRlComment + "\" " +
                    "userComment=\"" + xmlText(rlTyre.getComment()) + "\" tyreSeason=\"" + rlTyre.getSeason() + "\"/>\r\n" +
                    "\t\t\t<paths obj=\"DCIM/ReceivedData/" + regNum + "_" + dateTime + "/ScanRearLeft.png\"/>\n" +
                    "\t\t</t1>\r\n" +
                    "\t\t<t2 desc=\"rear_right\" treaddepths=\"" + noRrDepth + "\" make=\"" + rrTyre.getManufacturer() + "\" size=\"" + rrTyre.getSize() + "\">\r\n" +
                    "\t\t\t<depths " + setXMLTreads(tempRrDepths) + " result=\"" + rrPass + "\" defaultComment=\"" + defaultRrComment + "\" " +
                    "userComment=\"" + xmlText(rrTyre.getComment()) + "\" tyreSeason=\"" + rrTyre.getSeason() + "\"/>\r\n" +
                    "\t\t\t<paths obj=\"DCIM/ReceivedData/" + regNum + "_" + dateTime + "/ScanRearRight.png\"/>\r\n" +
                    "\t\t</t2>\r\n" +
                    "\t\t<t3 desc=\"front_right\" treaddepths=\"" + noFrDepth + "\" make=\"" + frTyre.getManufacturer() + "\" size=\"" + frTyre.getSize() + "\">\r\n" +
                    "\t\t\t<depths " + setXMLTreads(tempFrDepths) + " result=\"" + frPass + "\" defaultComment=\"" + defaultFrComment + "\" " +
                    "userComment=\"" + xmlText(frTyre.getComment()) + "\" tyreSeason=\"" + frTyre.getSeason() + "\"/>\r\n" +
                    "\t\t\t<paths obj=\"DCIM/ReceivedData/" + regNum + "_" + dateTime + "/ScanFrontRight.png\"/>\r\n" +
                    "\t\t</t3>\r\n" +
                    "\t</stamp>\r\n" +
                    "<alpr>\n" +
                    "\t\t<result plate=\"" + regNum + "\"/>\r\n" +
                    "\t</alpr>\r\n" +
                    "\t<vehicle year=\"" + "carYear" + "\" make=\"" + "carMake" + "\" model=\"" + "carModel" + "\" VIN=\"" + "vinNo" + "\" operator=\"" + xmlText(operator) + "\"/>\r\n" +
                    "\t<device nic=\"" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "\"/>\r\n" +
                    "</root>");

            writer.flush();
            writer.close();

        } catch (IOException e) {

            // An IOException is only printed, leaving whatever was written so far.
            e.printStackTrace();
        }
    }

    /**
     * The text escaped for an XML attribute value; null stays null.
     */
    private static String xmlText(String text) {
        return (text == null) ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Rewrites the current scan's XML with every match of tagName replaced. tagName is a regular
     * expression, so plain words such as carYear match anywhere in the text, and callers can use
     * lookarounds to narrow a match.
     */
    public static void editXmlFileOnSD(String tagName, String newComment) {
        String old = "";

        File file = new File(RealLiveScanActivity.currentWorkingFolder, RealLiveScanActivity.getRegNum() + "_" + RealLiveScanActivity.dateTime + ".xml");

        Log.d("CURRENTFOLDER", "EDITING:" + file.toString());
        try {
            //read lines from file
            FileReader reader = new FileReader(file);

            try(BufferedReader br = new BufferedReader(reader)) {

                String line;
                // readLine drops line endings, so the text is rejoined without them and the
                // rewritten file becomes a single line. Patterns therefore cannot rely on line
                // breaks.
                while((line = br.readLine()) != null){
                    old = old + line;
                }

                // With a null value or a null pattern the file is still rewritten, only joined
                // into one line.
                if((newComment != null) && (tagName != null)) {
                    // The new value is escaped as XML text and inserted literally, not as a regex
                    // replacement
                    old = old.replaceAll(tagName, Matcher.quoteReplacement(xmlText(newComment)));
                }

                //reopen file in over-write mode
                FileWriter writer = new FileWriter(file);

                writer.write(old);
                writer.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }catch (FileNotFoundException e) {
            e.printStackTrace();
            android.util.Log.e("LiveScan", "XML File not found");
        }
    }

  /**
     * Determines the stopping distance based on the lowest tread depth captured.
     *
     * @param minimumTreadDepth the minimum tread depths captured for each tyre of that vehicle
     * @return stopping distance in metres
     */
    public int determineStoppingDistance(double[] minimumTreadDepth) {

        double distance, normalTreadDepth, minimumDepth, treadDistance;
        double speed, exponent;
        int roundedDistance;

        speed = 22.35;                      //speed of travel in meters per second.  50 miles per hour
        normalTreadDepth = 4;
        minimumDepth = 0;
        treadDistance = 0;
        roundedDistance = 0;

        try {
            for (int j = 0; j < minimumTreadDepth.length; j++) {
                android.util.Log.d("REPORT STOPPING", Double.toString(minimumTreadDepth[j]));
            }

            // Needs at least four elements. When all four are zero there are no readings, and 700
            // is returned as the marker for that case.
            if (minimumTreadDepth[0] == 0 && minimumTreadDepth[1] == 0 && minimumTreadDepth[2] == 0 && minimumTreadDepth[3] == 0) {//--------0 depths count as NO DATA
                android.util.Log.d("REPORT STOPPING", "NO DATA");
                return 700;                                             //700 meters signals no data
            } else {

                android.util.Log.d("REPORT Stopping", minimumTreadDepth.toString());
                minimumDepth = Primitives.min(minimumTreadDepth);
                android.util.Log.d("ReportActivity Ds", Arrays.toString(minimumTreadDepth));


                // Depths are capped at the normal 4 mm, so any tyre at or above 4 mm gives the
                // base distance: 22.35² / (1 × 2 × 0.35 × 9.81) = 72.7, rounded to 73 m.
                if (minimumDepth > 4) {
                    minimumDepth = 4;

                }
                android.util.Log.d("ReportActivity MinD", Double.toString(minimumDepth));

                exponent = Math.sqrt(minimumDepth);

                // The factor drops below 1 as the tread wears. At 1.6 mm, sqrt(0.4) = 0.632, so 1
                // − 0.368 × 0.25 / 0.35 = 0.737, and the braking distance is 499.5 / (0.737 ×
                // 6.867) = 98.6, rounded to 99.
                double tyreFactor = 1 - (1 - Math.sqrt(minimumDepth / normalTreadDepth)) * 0.25 / 0.35;
                android.util.Log.d("ReportActivity TF", Double.toString(tyreFactor));


                double tyreBrakingDist = Math.pow(speed, 2) / (tyreFactor * 2 * 0.35 * 9.81);                // Stopping distances in metres, average friction coeficient is 0.35
                android.util.Log.d("ReportActivity TBD", Double.toString(tyreBrakingDist));

                distance = tyreBrakingDist;
                BigDecimal bigDistance = new BigDecimal(distance).round(new MathContext(0));
                distance = bigDistance.doubleValue();
                // Adding 0.5 before the int cast rounds a positive distance to the nearest metre.
                roundedDistance = (int) (distance + 0.5);
            }
        } catch (NullPointerException NP) {
            // A null array ends up here and returns 0.
            NP.printStackTrace();
            return 0;
        }


        return roundedDistance;
    }

    /**
     * @param distance the stopping distance in meters
     * @return a percentage increase in stopping distance for that vehicle
     */
    public String percentageIncrease(String distance) {
        // 73 m is the distance determineStoppingDistance gives for 4 mm or more. A distance of 99
        // m gives ((99 − 73) / 73) × 100 = 35.6, returned as "36". The text must parse as a
        // number.
        double percentageChange = ((Double.parseDouble(distance)-73)/73.0)*100;
        distance = Integer.toString((int)(percentageChange+0.5));

        return distance;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printDocument() {
        try {
            // The print framework then calls MyPrintDocumentAdapter's onLayout and onWrite. An
            // IllegalStateException from the print request is only printed.
            PrintManager printManager = (PrintManager) this
                    .getSystemService(Context.PRINT_SERVICE);

            String jobName = this.getString(R.string.app_name) + " Document";
            printManager.print(jobName, new MyPrintDocumentAdapter(this),
                    null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    /**
     * Each vehicle-detail setter stores its value and then pushes all details to the current scan
     * record. A detail set before the plate and scan time exist is kept only in memory until a
     * later update.
     */
    public static void setManufacturer(String s) {
        manufacturer = s;

        updateCurrentScanRecord();
    }
    public static void setMileage(String s) {
        mileage = s;

        updateCurrentScanRecord();
    }
    public static void setYear(String s) {
        year = s;

        updateCurrentScanRecord();
    }
    public static void setVinNo(String s) {
        vinNo = s;

        updateCurrentScanRecord();
    }
    public static void setModel(String s) {
        model = s;

        updateCurrentScanRecord();
    }
    public static void setPassedLicensePlate(String s) {
        passedLicensePlate = s;

        updateCurrentScanRecord();
    }
    /**
     * Called from onCreate only for live scans.
     */
    public static void setFirmwareVersions(String v) {
        firmwareVersions = v;

        updateCurrentScanRecord();
    }
    public static void setCarPhoto(Bitmap bmp, String path) {
        setCarPhoto(bmp, path, true);
    }
    /**
     * With updateDb false the photo is stored without a database write; the two-argument form
     * always writes.
     */
    public static void setCarPhoto(Bitmap bmp, String path, Boolean updateDb) {
        carPhoto = bmp;
        carPhotoFilePath = path;

        if(updateDb) {
            updateCurrentScanRecord();
        }
    }

    /**
     * Does nothing when getVehicleScan finds no record. Otherwise it sets the path for the given
     * position and saves the record.
     */
    public static void setTyrePhotoPath(String position, String photoFilePath) {
        VehicleScan scan = getVehicleScan();

        if(scan != null) {
            scan.setTyrePhotoPath(position, photoFilePath);

            _dbClient.updateScan(scan);
        }
    }

    /**
     * Overwrites the record's fields with the static ones, nulls included, before calling
     * updateScan.
     */
    public static void updateCurrentScanRecord() {
        VehicleScan scan = getVehicleScan();

        if(scan != null) {
            scan.manufacturer = manufacturer;
            scan.model =  model;
            scan.mileage = mileage;
            scan.year =  year;
            scan.vin = vinNo;
            scan.carPhotoFilePath = carPhotoFilePath;
            scan.setDeviceMeta(firmwareVersions);

            _dbClient.updateScan(scan);
        }
    }

    /**
     * The record key is the plate plus RealLiveScanActivity.dateTime. If either is null the method
     * returns null without querying the database.
     */
    public static VehicleScan getVehicleScan() {
        if(passedLicensePlate != null && RealLiveScanActivity.dateTime != null) {
            return _dbClient.getSpecificScan(passedLicensePlate, RealLiveScanActivity.dateTime);
        }
        else {
            return null;
        }
    }

    public static Bitmap getCarPhoto() {
        return carPhoto;
    }

    @Override
    public void onBackPressed() {
        // On the scan grid, back leaves the report for the camera after clearing scan state and
        // recycling bitmaps. On any other fragment it returns to the grid and restores the grid's
        // buttons.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_report);
        LiveScanTyreLocationFragment.nullDeets();

        if (fragment instanceof ScanCompleteGridFragment) {
            Intent intent = new Intent(ReportActivity.this, CameraActivity.class);

            ReportActivity.this.finish();

            Bitmaps.recycleBitmaps();
            startActivity(intent);
            finish();
        }
        else {
            openFragment(new ScanCompleteGridFragment(), "scanGrid");
            carInfoButton.setVisibility(View.VISIBLE);

            generatePDFButton.setBackground(getResources().getDrawable(R.drawable.save_pdf));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // zq110 reports to this instance's printerHandler, so the connection ends with it.
        if (zq110 != null) {
            zq110.disconnect();
            zq110 = null;
        }
    }

    /**
     * Both positions are in units of titleBaseLine (52 px): y = 2 and percentage = 3 draw at x 104
     * with the baseline at 156.
     */
    public void drawText(String s, float y, float percentage, Paint textPaint, Canvas canvas) {
        canvas.drawText(s, y * titleBaseLine, percentage * titleBaseLine, textPaint);
    }

    /**
     * Same scaling as drawText: the first float sets the horizontal position and the second the
     * vertical one, each times 52.
     */
    public void drawBitmap(Bitmap scan, float y, float percentage, Paint textPaint, Canvas canvas) {
        canvas.drawBitmap(scan, y * titleBaseLine, percentage * titleBaseLine, textPaint);
    }

    /**
     * Stretches the bitmap to exactly width × height, ignoring its aspect ratio. For example, 200
     * × 100 into 100 × 100 is drawn at (−50, 0) and scaled about (50, 50) by 0.5 and 1, covering 0
     * to 100 on both axes.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        float anX = width;
        float aY = height;

        float scaleX = anX / bitmap.getWidth();
        float scaleY = aY / bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, anX / 2, aY / 2);

        Canvas canvas = new Canvas(tempBitmap);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(bitmap, (anX / 2) - (bitmap.getWidth() / 2), (aY / 2) - (bitmap.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));

        return tempBitmap;
    }

    /**
     * Counts non-overlapping occurrences of "mm" followed by three spaces: "4mm   3mm   " gives 2.
     */
    public int wordCount(String word) {

        int wordCount = 0;
        int index = 0;

        while (index != -1) {
            index = word.indexOf("mm   ", index);
            if (index != -1) {
                wordCount++;
                index += "mm   ".length();
            }
        }

        return wordCount;
    }

    // Create class for print adapter to attach
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public class MyPrintDocumentAdapter extends PrintDocumentAdapter {
        /**
         * The activity, used to build the PrintedPdfDocument.
         */
        final Context context;


        /**
         * Page count decided in onLayout, either 1 or 2.
         */
        private int totalPages = 2;

        /**
         * Fixed page size set in onLayout whatever paper is chosen. All drawing positions are
         * fixed pixels or percentages of these two values.
         */
        private int pageHeight;
        private int pageWidth;
        private PdfDocument pdfDocument;
        /**
         * Attributes of the last layout, kept so that onWrite can rebuild pdfDocument.
         */
        private PrintAttributes printAttributes;

        public MyPrintDocumentAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * Recreates pdfDocument on every layout, closing one left open. onWrite closes it and sets
         * it to null, and a later write without a new layout makes it again from the same
         * attributes. There are two pages only when all four tyres exist and there is at least one
         * comment, one tyre photo, or a front-left manufacturer.
         */
        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            // Create a new PdfDocument with the requested page attributes
            if (pdfDocument != null) {
                pdfDocument.close();
            }
            printAttributes = newAttributes;
            pdfDocument = new PrintedPdfDocument(context, newAttributes);

            // Fixed page size used for all drawing
            pageHeight = 3168;
            pageWidth = 2448;

            // Respond to cancellation request
            if (cancellationSignal.isCanceled() ) {
                // The document was already rebuilt above, so a cancelled layout still replaces it.
                callback.onLayoutCancelled();
                return;
            }

            if (flTyre == null || rlTyre == null || rrTyre == null || frTyre == null) {
                totalPages = 1;
            }
            else if (passedRearRightComment == null && passedFrontLeftComment == null && passedRearLeftComment == null && passedFrontRightComment == null &&
                    flTyre.getComment() == null && rlTyre.getComment() == null && rrTyre.getComment() == null && frTyre.getComment() == null &&
                    Bitmaps.getFlPicture() == null && Bitmaps.getRlPicture() == null && Bitmaps.getRrPicture() == null && Bitmaps.getFrPicture() == null &&
                    flTyre.getManufacturer() == null) {
                totalPages = 1;
            }
            else {
                totalPages = 2;
            }

            // Compute the expected number of printed pages
            if (totalPages > 0) {
                // Return print information to print framework

                String pdfName = passedLicensePlate + getDateTime() + ".pdf";

                // The document name joins the plate and today's date with no separator, followed
                // by .pdf.
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder(pdfName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(totalPages)
                        .build();

                // Content layout reflow is complete
                callback.onLayoutFinished(info, true);
            } else {
                // Otherwise report an error to the print framework
                callback.onLayoutFailed("Page count is zero.");
            }
        }

        /**
         * Page indices are zero-based and ranges are inclusive at both ends, so
         * PageRange.ALL_PAGES covers every page.
         */
        private boolean pageInRange(PageRange[] pageRanges, int page)
        {
            for (int i = 0; i<pageRanges.length; i++)
            {
                if ((page >= pageRanges[i].getStart()) &&
                        (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }


        @Override
        public void onWrite(final PageRange[] pageRanges,
                            final ParcelFileDescriptor destination,
                            final CancellationSignal cancellationSignal,
                            final WriteResultCallback callback) {


            // Iterate over each page of the document,
            // check if it's in the output range.
            try {
                if (pdfDocument == null) { // an earlier write closed the layout's document
                    pdfDocument = new PrintedPdfDocument(context, printAttributes);
                }
                // Pages outside the requested ranges are never started. Index 0 is the scan page
                // and index 1 the photo page.
                for (int i = 0; i < totalPages; i++) {
                    if (pageInRange(pageRanges, i)) {
                        // Create a new page with the specified page attributes
                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                                pageWidth,
                                pageHeight, i)
                                .create();

                        // Start the page
                        PdfDocument.Page page = pdfDocument.startPage(pageInfo);

                        // Check for cancellation
                        if (cancellationSignal.isCanceled()) {
                            // On cancellation the document is closed and cleared, so the next
                            // write builds a fresh one.
                            callback.onWriteCancelled();
                            pdfDocument.close();
                            pdfDocument = null;
                            return;
                        }

                        if (i == 0) {
                            drawScanPage(page);

                            pdfDocument.finishPage(page);
                        }

                        if (i == 1) {
                            drawPhotoPage(page);

                            pdfDocument.finishPage(page);
                        }

                    }
                }

                // The finally block closes and clears the document whether or not writing
                // succeeds, which is why onWrite recreates it when the framework writes again.
                try {
                    // Write the document content
                    pdfDocument.writeTo(new FileOutputStream(
                            destination.getFileDescriptor()));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    pdfDocument.close();
                    pdfDocument = null;
                }

                // Reports the requested ranges as written.
                callback.onWriteFinished(pageRanges);

            } catch (IllegalStateException e) {
                // An IllegalStateException is only printed, and neither the finished nor the
                // failed callback is made.
                e.printStackTrace();
            }
        }

        /*
         * Header logo printing method.
         */
        private void drawHeader(Canvas canvas, BitmapFactory.Options bmOptions, Paint textPaint, Paint colouredPaint) {

            // Write contact details from SharedPreferences (in settings menu)
            textPaint.setTextSize(48f);

            // Fallback texts for missing contact details. They overwrite the activity fields, so
            // later pages reuse them.
            if (phoneNo == null)
                phoneNo = getResources().getString(R.string.set_phone);
            if (email == null)
                email = getResources().getString(R.string.set_email);
            if (website == null)
                website = getResources().getString(R.string.set_website);

            // Contact lines start at 40% of the page width (979 px of 2448). Their baselines are
            // 52, 106.6 and 161.2 px, from leftMargin times 1, 2.05 and 3.1.
            canvas.drawText(phoneNo, percentage(pageWidth, 40), leftMargin, textPaint);
            canvas.drawText(email, percentage(pageWidth, 40), leftMargin * 2.05f, textPaint);
            canvas.drawText(website, percentage(pageWidth, 40), leftMargin * 3.1f, textPaint);

            // Logo (scale bitmap to fit section)
            Bitmap logoBitmap = BitmapFactory.decodeFile(headerPath, bmOptions);

            // The header logo is decoded from headerPath for every page, fitted into 640 × 280 at
            // (52, 26), and recycled straight after.
            if (logoBitmap != null) {
                drawPictureToCanvas(logoBitmap, canvas, textPaint, 640, 280, titleBaseLine, 26f);

                // Recycle the bitmap because we no longer need it (printing it from memory).
                logoBitmap.recycle();
                logoBitmap =null;
            } else {
                canvas.drawText(getResources().getString(R.string.no_logo), leftMargin, titleBaseLine, textPaint);
            }

            // The vehicle photo is fitted into 640 × 460 at 12.5% of the page height (396 px). It
            // is not recycled, because the same static bitmap is used by both pages and by later
            // prints.
            if (getCarPhoto() != null) {
                carPhoto = getCarPhoto();

                drawPictureToCanvas(carPhoto, canvas, textPaint, 640, 460, titleBaseLine, percentage(pageHeight, 12.5f));
            } else {
                canvas.drawText(getResources().getString(R.string.no_photo), leftMargin, percentage(pageHeight, 13), textPaint);
            }

            // Write scan details from Report activity (top of the page)
            textPaint.setTextSize(38f);

            // Date
            canvas.drawLine(percentage(pageWidth, 40), percentage(pageHeight, 13), percentage(pageWidth, 50), percentage(pageHeight, 13), textPaint);
            // Each header field is a short rule at 13% or 18% of the page height, with its label
            // 1.5% below the rule and its value 3% below.
            canvas.drawText(getResources().getString(R.string.date), percentage(pageWidth, 40), percentage(pageHeight, 14.5f), textPaint);
            canvas.drawText(getDateTime(), percentage(pageWidth, 40), percentage(pageHeight, 16), textPaint);

            // Registration
            canvas.drawLine(percentage(pageWidth, 52), percentage(pageHeight, 13), percentage(pageWidth, 62), percentage(pageHeight, 13), textPaint);
            canvas.drawText(getResources().getString(R.string.registration), percentage(pageWidth, 52), percentage(pageHeight, 14.5f), textPaint);
            if (passedLicensePlate != null) {
                canvas.drawText(passedLicensePlate.toUpperCase(), percentage(pageWidth, 52), percentage(pageHeight, 16), textPaint);
            }

            // Mileage
            canvas.drawLine(percentage(pageWidth, 64), percentage(pageHeight, 18), percentage(pageWidth, 74), percentage(pageHeight, 18), textPaint);
            canvas.drawText(getResources().getString(R.string.mileage), percentage(pageWidth, 64), percentage(pageHeight, 19.5f), textPaint);
            if (mileage != null) {
                canvas.drawText(mileage, percentage(pageWidth, 64), percentage(pageHeight, 21), textPaint);
            }

            // Year
            canvas.drawLine(percentage(pageWidth, 64), percentage(pageHeight, 13), percentage(pageWidth, 74), percentage(pageHeight, 13), textPaint);
            canvas.drawText(getResources().getString(R.string.details_year), percentage(pageWidth, 64), percentage(pageHeight, 14.5f), textPaint);
            if (year != null) {
                canvas.drawText(year, percentage(pageWidth, 64), percentage(pageHeight, 16), textPaint);
            }

            // Make and model
            canvas.drawLine(percentage(pageWidth, 76), percentage(pageHeight, 13), pageWidth - leftMargin, percentage(pageHeight, 13), textPaint);
            canvas.drawText(getResources().getString(R.string.make_model), percentage(pageWidth, 76), percentage(pageHeight, 14.5f), textPaint);
            if (manufacturer != null && model != null) {
                canvas.drawText(manufacturer + " " + model, percentage(pageWidth, 76), percentage(pageHeight, 16), textPaint);
            }

            // Operator
            canvas.drawLine(percentage(pageWidth, 76), percentage(pageHeight, 18), pageWidth - leftMargin, percentage(pageHeight, 18), textPaint);
            canvas.drawText(getResources().getString(R.string.operator), percentage(pageWidth, 76), percentage(pageHeight, 19.5f), textPaint);
            if (operator != null) {
                canvas.drawText(operator, percentage(pageWidth, 76), percentage(pageHeight, 21), textPaint);
            }

            Log.d("REPORT", "HEADING" + Double.toString(flMin) + Double.toString(rlMin) + Double.toString(rrMin) + Double.toString(frMin));
            // Work out summary
            drawOverallStatus(canvas, textPaint, colouredPaint);

        }

        /**
         * Draws a rule from x to lineEndPercentage of the page width, the label 18 px below it,
         * and the description 36 px below when one is given.
         */
        private void drawHeaderItem(Canvas canvas, Paint textPaint, int labelLocation, String description, float xPercentage, float yPercentage, float lineEndPercentage) {
            float x = percentage(pageHeight, xPercentage);
            float y = percentage(pageWidth, yPercentage);

            canvas.drawLine(x, y, percentage(pageWidth, lineEndPercentage), y, textPaint);
            canvas.drawText(getResources().getString(labelLocation), x, y + 18, textPaint);

            if(description != null) {
                canvas.drawText(description, x, y + 18 + 18f, textPaint);
            }
        }

        /**
         * Gives one result for the whole vehicle: any failing tyre makes it Fail, otherwise any
         * advisory tyre makes it Advisory, otherwise Pass. The cut-offs are the static season
         * thresholds, and a missing tyre counts as neither.
         */
        private void drawOverallStatus(Canvas canvas, Paint textPaint, Paint colouredPaint) {
            canvas.drawText(getResources().getString(R.string.tread_results), percentage(pageWidth, 40), percentage(pageHeight, 22.6f), textPaint);
            // Work out summary
            int colour;
            String message;
            if(isAnyTreadStatusFail(flTyre, frTyre, rlTyre, rrTyre)) {
                colour = getResources().getColor(R.color.fail_red);
                message = getResources().getString(R.string.fail);
            }
            else if(isAnyTreadStatusAdvisory(flTyre, frTyre, rlTyre, rrTyre)) {
                colour = getResources().getColor(R.color.warning_amber);
                message = getResources().getString(R.string.advisory);
            }
            else {
                colour = getResources().getColor(R.color.pass_green);
                message = getResources().getString(R.string.pass);
            }

            // The coloured paint carries the status colour into both the result text and the rule
            // under it.
            colouredPaint.setColor(colour);

            // Summary
            canvas.drawText(message, percentage(pageWidth, 40), percentage(pageHeight, 25.1f), colouredPaint);
            canvas.drawLine(percentage(pageWidth, 40), percentage(pageHeight, 26.6f), pageWidth - leftMargin, percentage(pageHeight, 26.6f), colouredPaint);
        }

        private Boolean isAnyTreadStatusFail(Tyre flTyre, Tyre frTyre, Tyre rlTyre, Tyre rrTyre)
        {
            return isTreadStatusFail(flTyre) || isTreadStatusFail(frTyre) || isTreadStatusFail(rlTyre) || isTreadStatusFail(rrTyre);
        }

        private Boolean isAnyTreadStatusAdvisory(Tyre flTyre, Tyre frTyre, Tyre rlTyre, Tyre rrTyre)
        {
            return  isTreadStatusAdvisory(flTyre) || isTreadStatusAdvisory(frTyre) || isTreadStatusAdvisory(rlTyre) || isTreadStatusAdvisory(rrTyre);
        }

        private Boolean isTreadStatusFail(Tyre tyre) {
            return isTreadStatusBelow(tyre, summerMin, winterMin);
        }

        private Boolean isTreadStatusAdvisory(Tyre tyre)
        {
            return isTreadStatusBelow(tyre, summerMax, winterMax);
        }

        /**
         * Strict less-than against the tyre's season cut-off: with a winter minimum of 3.0, 2.9 mm
         * is below and 3.0 is not. A null tyre is never below.
         */
        private Boolean isTreadStatusBelow(Tyre tyre, double summerCutoff, double winterCutoff)
        {
            return tyre != null && (tyre.getMinTread() < (tyre.getSeason() == 0 ? summerCutoff : winterCutoff));
        }


        private Typeface getTypeface()
        {
            // Loaded once from the app assets and cached in the activity field for later pages and
            // print jobs.
            if (_font == null) {
                _font = Typeface.createFromAsset(ReportActivity.this.getAssets(),"helvetica_neue.ttf");
            }

            return _font;
        }

        private Paint getPaint()
        {
            Typeface font = getTypeface();

            // One shared Paint is reused. Its colour, font and size are reset on each call because
            // the draw methods change size and typeface as they go.
            if (_paint == null) {
                _paint = new Paint();
            }

            _paint.setColor(Color.BLACK);
            _paint.setTypeface(font);
            _paint.setTextSize(48f);
            _paint.setFilterBitmap(true);

            return _paint;
        }

        private Paint getColouredPaint()
        {
            Typeface font = getTypeface();

            if (_colouredPaint == null) {
                _colouredPaint = new Paint();
            }

            // Resets colour to pass green, the font and a size of 70; drawOverallStatus and
            // drawFooter then set their own colours.
            _colouredPaint.setColor(ReportActivity.this.getResources().getColor(R.color.pass_green));
            _colouredPaint.setTypeface(font);
            _colouredPaint.setTextSize(70f);

            return _colouredPaint;
        }


         // Prints the scan images with remaining tread and warning labels

        private void drawScanRender(Bitmap scan, Canvas canvas, Paint textPaint, int titleLocation, Tyre tyre, String warningLabel, String commentDefault, float left, float top){
            // A null or already recycled scan skips the whole block, including the title, depths
            // and comments.
            if (scan != null && !scan.isRecycled()) {

                // The scan is drawn at a fixed 1081 × 532, and that scaled copy is recycled after
                // drawing.
                scan = Bitmap.createScaledBitmap(scan, 1081, 532, true);
                canvas.drawBitmap(scan, left, top, textPaint);
                scan.recycle();
                scan = null;

                String scanTitle = getResources().getString(titleLocation);

                // Only in millimetre mode does the title carry the percentage from
                // percentageChange followed by the worn text, for example 50 for a summer tyre at
                // 4.8 mm.
                if(isMm) {
                    NumberFormat formatter = new DecimalFormat("#");
                    scanTitle = getResources().getString(titleLocation) + " " + formatter.format(percentageChange(tyre.getMinTread(), true, tyre.getSeason())) + "% " + getResources().getString(R.string.worn);
                }

                textPaint.setTextSize(48f);
                textPaint.setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));

                // The title sits 55 px above the image. The unit is drawn at the image's top edge,
                // with the depths 270 px to its right.
                canvas.drawText(scanTitle, left, top - 55, textPaint);
                canvas.drawText(getLocalisedDepthUnit(), left, top, textPaint);
                canvas.drawText(getLocalisedDepths(tyre), left + 270, top, textPaint);
                textPaint.setTypeface(getTypeface());
                textPaint.setTextSize(40f);

                // The warning and the default comment are drawn 150 px in and 430 px down, inside
                // the image area, 45 px apart.
                left += 150;
                top += 430;

                canvas.drawText(warningLabel, left, top, textPaint);
                canvas.drawText(commentDefault, left, top + 45, textPaint);
            }
        }


        private String getLocalisedDepthUnit() {
            // Unit label matching getLocalisedDepths: millimetres, or inches when isMm is false.
            if(isMm) {
                return getResources().getString(R.string.mm);
            }
            else {
                return getResources().getString(R.string.inch);
            }
        }



        /**
         * Calculates how worn a tyre is between certain thresholds and returns this value as a percentage.
         *
         * @param minDepth The minimum tread depth of the tyre.
         * @param zone     Whether to calculate the wear (false always gives 0).
         * @param season   The season (summer or winter) for which the calculations are taking place.
         * @return A percentage representing the amount the tyre is worn.
         */
        private double percentageChange(double minDepth, boolean zone, int season) {
            // Wear is linear from 8 mm (0%) down to the season's fail depth (100%). Summer uses
            // 15.625% per mm, so 4.8 mm gives 3.2 × 15.625 = 50; winter uses 20% per mm, so 5.5 mm
            // gives 2.5 × 20 = 50. Seasons other than 0 and 1 give 0.
            double treadChange;

            Log.d("MinTread", Double.toString(minDepth));
            if (zone) {
                if (season == 0) {
                    if (minDepth >= 8) {
                        treadChange = 0;
                    } else if (minDepth <= 1.6) {
                        treadChange = 100;
                    } else {
                        treadChange = Math.abs((minDepth - 8) * 15.625);
                        BigDecimal bigTreadChange = new BigDecimal(treadChange).round(new MathContext(0));
                        treadChange = bigTreadChange.doubleValue();
                    }
                } else if (season == 1) {
                    if (minDepth >= 8) {
                        treadChange = 0;
                    } else if (minDepth < 3) {
                        treadChange = 100;
                    } else {
                        // Winter's lower edge is strict: exactly 3.0 mm reaches this formula, and
                        // (3 − 8) × 20 gives 100 as well.
                        treadChange = Math.abs((minDepth - 8) * 20);
                        BigDecimal bigTreadChange = new BigDecimal(treadChange).round(new MathContext(0));
                        treadChange = bigTreadChange.doubleValue();
                    }
                } else {
                    treadChange = 0;
                }
            } else {
                treadChange = 0;
            }

            return treadChange;
        }

        /**
         * Prints the picture (if there is one in the document) with the tyre's comment, size and make below it.
         * @param tyre The tyre whose comment, size and manufacturer are written.
         * @param tyreLabel The string resource of the tyre's title.
         * @param picture The picture of the tyre.
         * @param canvas The canvas in the PDF document.
         * @param textPaint The type of paint used to write on the PDF document.
         * @param maxWidth The width of the picture frame on the canvas.
         * @param maxHeight The height of the picture frame on the canvas.
         * @param left The x co-ordinate of where the picture is to be positioned on the canvas.
         * @param top The y co-ordinate of where the picture is to be positioned on the canvas.
         */
        private void drawTyrePhoto(Tyre tyre, int tyreLabel, Bitmap picture, Canvas canvas, Paint textPaint, int maxWidth, int maxHeight, float left, float top) {
            // Comment, size and make are drawn below the frame, starting 50 px under its bottom
            // edge and 42 px apart; each line is drawn only when set. tyre must not be null.
            float commentY = top + (maxHeight + 50);
            textPaint.setTextSize(40f);

            if (tyre.getComment() != null) {
                canvas.drawText(tyre.getComment(), left, commentY + 0, textPaint);
            }
            if (tyre.getSize() != null) {
                canvas.drawText(tyre.getSize(),left, commentY + 42, textPaint);
            }
            if (tyre.getManufacturer() != null) {
                canvas.drawText(tyre.getManufacturer(), left, commentY + 84, textPaint);
            }

            textPaint.setTextSize(48f);
            textPaint.setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));

            // A bold title 45 px above the frame, after which the typeface is reset for later
            // text.
            canvas.drawText(getResources().getString(tyreLabel), left, top - 45, textPaint);

            textPaint.setTypeface(getTypeface());

            drawPictureToCanvas(picture, canvas, textPaint, maxWidth, maxHeight, left, top);
        }

        private void drawPictureToCanvas(Bitmap picture, Canvas canvas, Paint textPaint, int maxWidth, int maxHeight, float left, float top) {
            if (picture != null && !picture.isRecycled()) {
                double pictureWidth = picture.getWidth();
                double pictureHeight = picture.getHeight();

                // Scales by the smaller ratio so the picture fits the frame with its aspect ratio
                // kept: 4000 × 3000 into 768 × 480 gives ratios 0.192 and 0.16, so the result is
                // 640 × 480.
                double widthRatio = maxWidth / pictureWidth;
                double heightRatio = maxHeight / pictureHeight;

                double scaleRatio = Math.min(widthRatio, heightRatio);

                double newWidth = (pictureWidth * scaleRatio);
                double newHeight = (pictureHeight * scaleRatio);

                Log.d("drawTyrePhoto", pictureWidth + " " + pictureHeight + " " + widthRatio + " " + heightRatio + " " + scaleRatio + " " + newWidth + " " + newHeight);

                Bitmap scaledPicture = Bitmap.createScaledBitmap(picture, (int) newWidth, (int) newHeight, false);
                canvas.drawBitmap(scaledPicture, left, top, textPaint);

                // Only the scaled copy is recycled; the caller's bitmap stays usable.
                recycleBitmap(scaledPicture);
            }
        }


        private float percentage(int dimension, float percent) {
            // For example, percentage(3168, 3.6f) is 114.05.
            return dimension * (percent / 100);
        }

        /**
         * Page one: the header, the four scan renders in a two-by-two grid (left column at
         * leftMargin, right column at 53% width, rows at 34.5% and 55.5% height), the
         * stopping-distance text, the voucher and the footer. All four Tyre objects must be set.
         */
        private void drawScanPage (PdfDocument.Page page) {
            Canvas canvas = page.getCanvas();
            float headerHeight = percentage(pageHeight, 3.6f);

            //get screen density
            float scale = ReportActivity.this.getResources().getDisplayMetrics().density;

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // Allows transparency
            bmOptions.inPreferQualityOverSpeed = true;

            Typeface font = getTypeface();

            Paint textPaint = getPaint();
            Paint colouredTextPaint = getColouredPaint();

            drawHeader(canvas, bmOptions, textPaint, colouredTextPaint);

            // Write tyre details
            textPaint.setTextSize(48f);

            if (wordCount(flTyre.getDepths()) >= 5) {
                flTyre.setDepths(flTyre.getDepths());
            }
            if (wordCount(rlTyre.getDepths()) >= 5) {
                rlTyre.setDepths(rlTyre.getDepths());
            }
            if (wordCount(rrTyre.getDepths()) >= 5) {
                rrTyre.setDepths(rrTyre.getDepths());
            }
            if (wordCount(frTyre.getDepths()) >= 5) {
                frTyre.setDepths(frTyre.getDepths());
            }

            drawScanRender(Bitmaps.getFlScan(), canvas, textPaint, R.string.scan_tyre_fl, flTyre, flWarning, defaultFrontLeftComment, leftMargin, percentage(pageHeight, 34.5f));
            drawScanRender(Bitmaps.getRlScan(), canvas, textPaint, R.string.scan_tyre_rl, rlTyre, rlWarning, defaultRearLeftComment, leftMargin, percentage(pageHeight, 55.5f));

            drawScanRender(Bitmaps.getFrScan(), canvas, textPaint, R.string.scan_tyre_fr, frTyre, frWarning, defaultFrontRightComment, percentage(pageWidth, 53), percentage(pageHeight, 34.5f));
            drawScanRender(Bitmaps.getRrScan(), canvas, textPaint, R.string.scan_tyre_r, rrTyre, rrWarning, defaultRearRightComment, percentage(pageWidth, 53), percentage(pageHeight, 55.5f));

            textPaint.setTypeface(Typeface.create(font, Typeface.BOLD));
            textPaint.setTextSize(48f);

            String unit = (isMm) ? "m" : "'";
            String limit = (isKm) ? "80 km/h" : "50mph";

            // Outside mm mode, metres become feet: 73 m × 3.28084 = 239.5, printed as 240 with a '
            // unit. stoppingDistance must hold an integer.
            canvas.drawText(getResources().getString(R.string.stopping_distance_calc) +
                    " " + (isMm ? stoppingDistance : Math.round(Integer.parseInt(stoppingDistance) * 3.28084)) + unit, leftMargin, percentage(pageHeight, 82), textPaint);

            textPaint.setTextSize(40f);

            // The increase is relative to the 73 m base; see percentageIncrease.
            canvas.drawText(getString(R.string.stopping_distance_increase) + " " + percentageIncrease(stoppingDistance) + "% " + getString(R.string.stopping_distance_increase_end),
                    leftMargin, percentage(pageHeight, 85), textPaint);

            // In km mode the note's "50mph" text is swapped for "80 km/h". The distance itself is
            // still computed at 22.35 m/s.
            canvas.drawText(getString(R.string.stopping_distance_note).replace("50mph", limit), leftMargin, percentage(pageHeight, 87), textPaint);

            // Decoded from voucherPath for each page, fitted into 640 × 300 at 65% width and 73%
            // height, then recycled.
            voucherImage = BitmapFactory.decodeFile(voucherPath, bmOptions);
            drawPictureToCanvas(voucherImage, canvas, textPaint, 640, 300, percentage(pageWidth, 65), percentage(pageHeight, 73));

            recycleBitmap(voucherImage);

            drawFooter(canvas, textPaint, colouredTextPaint, bmOptions);
        }


        private void recycleBitmap(Bitmap bmp) {
            // Null and already recycled bitmaps are ignored, so it can be called on decode results
            // that may be null.
            if(bmp != null && !bmp.isRecycled()) {
                 bmp.recycle();
                bmp = null;
            }
        }

        /*
         * Writes the legal details, version and logo at the bottom of the PDF page.
         */
        private void drawFooter(Canvas canvas, Paint textPaint, Paint colouredPaint, BitmapFactory.Options bmOptions) {
            //legal info
            colouredPaint.setColor(getResources().getColor(R.color.colorPrimary));
            // The stroke width of 12 stays on the shared coloured paint after this method.
            colouredPaint.setStrokeWidth(12);

            // A rule at 89% of the page height, above the logo at 90%, the legal text at 94% and
            // 95%, and the version at 97%.
            canvas.drawLine(leftMargin, pageHeight * 0.89f, pageWidth - leftMargin, pageHeight * 0.89f, colouredPaint);
            textPaint.setTextSize(26f);

            canvas.drawText(getString(R.string.legal_1), percentage(pageWidth, 33), percentage(pageHeight, 94), textPaint);
            canvas.drawText(getString(R.string.legal_2), percentage(pageWidth, 33), percentage(pageHeight, 95), textPaint);

            String versionName = "";

            try {
                PackageInfo pInfo = ReportActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);

                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("ReportActivity", e.toString());
            }

            canvas.drawText(versionName, percentage(pageWidth, 33), percentage(pageHeight, 97), textPaint);

            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.treadreader_handheld_colour_rgb,
                    bmOptions);

            // The bundled logo is forced to 600 × 303 and drawn at 90% height. Both it and its
            // scaled copy are recycled after drawing.
            Bitmap resizedLogo = Bitmap.createScaledBitmap(logo, 600, 303, false);

            Log.d("LogoSize", Integer.toString(resizedLogo.getHeight()) + " " + resizedLogo.getWidth());
            canvas.drawBitmap(resizedLogo, leftMargin, percentage(pageHeight, 90), textPaint);

            recycleBitmap(logo);
            recycleBitmap(resizedLogo);
        }

        /**
         * Page two: the same header and footer around the four tyre photos in 768 × 480 frames,
         * with the left column at leftMargin, the right column at 54.5% width, and rows at 32.5%
         * and 59.5% height.
         */
        private void drawPhotoPage(PdfDocument.Page page) {
            Canvas canvas = page.getCanvas();
            float headerHeight = percentage(pageHeight, 3.6f);

            //get screen density
            float scale = ReportActivity.this.getResources().getDisplayMetrics().density;

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // Allows transparency
            bmOptions.inPreferQualityOverSpeed = true;

            Typeface font = getTypeface();

            Paint textPaint = getPaint();
            Paint colouredTextPaint = getColouredPaint();

            drawHeader(canvas, bmOptions, textPaint, colouredTextPaint);

            // Write tyre photos and details
            textPaint.setTextSize(48f);

            drawTyrePhoto(flTyre, R.string.scan_tyre_fl, Bitmaps.getFlPicture(), canvas, textPaint, 768, 480, leftMargin, percentage(pageHeight, 32.5f));
            drawTyrePhoto(rlTyre, R.string.scan_tyre_rl, Bitmaps.getRlPicture(), canvas, textPaint, 768, 480, leftMargin, percentage(pageHeight, 59.5f));

            drawTyrePhoto(frTyre,  R.string.scan_tyre_fr, Bitmaps.getFrPicture(), canvas, textPaint, 768, 480, percentage(pageWidth, 54.5f), percentage(pageHeight, 32.5f));
            drawTyrePhoto(rrTyre, R.string.scan_tyre_r, Bitmaps.getRrPicture(), canvas, textPaint, 768, 480, percentage(pageWidth, 54.5f), percentage(pageHeight, 59.5f));



            drawFooter(canvas, textPaint, colouredTextPaint, bmOptions);
        }
    }

    /**
     * The handler given to the printer object so that its callbacks reach this activity.
     */
    public Handler getPrinterHandler() {
        return printerHandler;
    }

    /**
     * Handles printerHandler's what = 2 messages by msg.arg1: printer status, battery level,
     * printer name, status error and direct IO data. Each case shows a toast; other values are
     * ignored.
     */
    private void dispatchMessage(Message msg) {
        Bundle data;
        switch (msg.arg1) {
            // printer status
            case 2:
                // arg2 is a bit field: bit 4 means the cover is open, and both bits of 0x60 must
                // be set for the paper message. A value of 0 shows "No error".
                if (msg.arg2 == 0) {
                    Toast.makeText(getApplicationContext(), "No error", Toast.LENGTH_SHORT).show();
                } else {
                    StringBuffer errText = new StringBuffer();
                    if ((msg.arg2 & 4) == 4) {
                        errText.append("Cover is open.\n");
                    }

                    if ((msg.arg2 & 0x60) == 0x60) {
                        errText.append("Paper end sensor: paper not present.\n");
                    }

                    Toast.makeText(getApplicationContext(), errText.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            // battery level
            case 15:
                switch (msg.arg2){
                    case 48:
                        Toast.makeText(getApplicationContext(), "Full voltage", Toast.LENGTH_SHORT).show();
                        break;
                    case 49:
                        Toast.makeText(getApplicationContext(), "High voltage", Toast.LENGTH_SHORT).show();
                        break;
                    case 50:
                        Toast.makeText(getApplicationContext(), "Middle voltage", Toast.LENGTH_SHORT).show();
                        break;
                    case 51:
                        Toast.makeText(getApplicationContext(), "Low voltage", Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            // printer name
            case 5:
                data = msg.getData();
                String printer_id = data.getString("printer_id");
                Toast.makeText(getApplicationContext(), printer_id, Toast.LENGTH_SHORT).show();
                break;
            // status error
            case 6: {
                StringBuffer errText = new StringBuffer(0);

                // This status uses different bits: 0x20 for the cover and both bits of 0x0C for
                // the paper.
                if ((msg.arg2 & 0x20) == 0x20) {
                    errText.append("Cover is open.\n");
                }
                if ((msg.arg2 & 0xc) == 0xc) {
                    errText.append("Paper end sensor: no paper present.\n");
                }

                if (errText.capacity() > 0) {
                    Toast.makeText(getApplicationContext(), errText.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "No error.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // direct IO data
            case 7:
                StringBuffer io_strbuf = new StringBuffer();

                data = msg.getData();
                byte[] io_data = data.getByteArray("direct_io");

                // Bytes are shown in hex up to the first zero byte, so {0x1B, 0x40, 0} shows "1b
                // 40 ".
                for (int i = 0; i < io_data.length; i++) {
                    if (io_data[i] == 0) {
                        break;
                    }
                    io_strbuf.append(Integer.toHexString(io_data[i]) + " ");
                }
                Toast.makeText(getApplicationContext(), io_strbuf.toString(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void showBluetoothDialog(Context context, Set<BluetoothDevice> pairedDevices) {
        // Lists the addresses of the given devices in iteration order; the picked index maps back
        // through device_address.
        final String[] device_address = new String[pairedDevices.size()];
        int n = 0;
        for (BluetoothDevice device : pairedDevices) {
            device_address[n] = device.getAddress();
            n++;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Paired Bluetooth printers")
                .setItems(device_address, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking an entry connects the static printer object, saves the address
                        // under previousBluetoothKey so LoadPreferences reconnects next time, and
                        // enables label printing through bluetoothAddress.
                        zq110.connect(device_address[which]);
                        Log.d("BLUETOOTH", device_address[which]);
                        android.content.SharedPreferences.Editor editor = bluetoothConnectionPreferences.edit();
                        editor.putString(previousBluetoothKey, device_address[which]);
                        bluetoothAddress = device_address[which];
                        editor.apply();
                    }
                }).show();
    }

    /**
     * Handler(Callback) binds to the looper of the thread that constructs the activity, so
     * messages run on that thread and can show toasts. Returning false for unknown what values
     * leaves them unhandled.
     */
    public final Handler printerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            Log.d("BLUETOOTH", msg.toString());
            switch (msg.what) {
                // connection state
                case 1:
                    // Connection state is in arg1: 0 means failed and clears bluetoothAddress so
                    // label printing stops, 1 means connecting, and 2 means connected.
                    switch (msg.arg1){
                        case 0:
                            Log.d("BLUETOOTH", "FAILED TO CONNECT");
                            Toast.makeText(getApplicationContext(), "Failed to connect", Toast.LENGTH_SHORT).show();
                            bluetoothAddress = null;
                            break;
                        case 1:
                            Log.d("BLUETOOTH", "CONNECTING");
                            Toast.makeText(getApplicationContext(), "Connecting..", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Log.d("BLUETOOTH", "CONNECTED");
                            Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                case 2:
                    dispatchMessage(msg);
                    break;
                // paired device list
                case 7:
                    // A null device set only shows a toast; otherwise the addresses are offered in
                    // showBluetoothDialog.
                    if (msg.obj == null) {
                        Toast.makeText(getApplicationContext(), "No paired device", Toast.LENGTH_SHORT).show();
                    } else {
                        showBluetoothDialog(ReportActivity.this, (Set<BluetoothDevice>) msg.obj);
                    }
                    break;
                case 14:
                    Toast.makeText(getApplicationContext(), "Out of memory", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    return false;
            }
            return true;
        }
    });
}
