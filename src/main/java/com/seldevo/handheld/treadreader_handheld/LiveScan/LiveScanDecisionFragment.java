/*
 * Runs the decision screen shown after each tyre scan in a four-tyre live scan. Its floating
 * buttons move on to the next tyre, resend the scanner's start command, open a comments dialog or
 * take a photo of the current tyre. Per-tyre depths, warnings, seasons and comments live in static
 * fields, so they outlive each fragment instance. onLiveReport combines them with the tyre details
 * held statically on LiveScanTyreLocationFragment into Tyre objects for ReportActivity. In a
 * normal scan the first three Next presses record the current tyre through the host's
 * AddToDatabase callback and advance; the fourth records, saves and opens the report after a
 * one-second delay. In a rescan, Next rebuilds only the rescanned tyre and opens the report at
 * once. The host activity must implement the three callback interfaces that onAttach casts it to.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CarCameraTab;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.Bitmaps;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivity;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.XWalkViewFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.chromium.base.ThreadUtils;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LiveScanDecisionFragment.OnLiveScanDecisionFragmentInteractionListener},
 * {@link LiveScanDecisionFragment.ManageDisplay} and
 * {@link LiveScanDecisionFragment.AddToDatabase} interfaces
 * to handle interaction events.
 * Use the {@link LiveScanDecisionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LiveScanDecisionFragment extends Fragment implements Runnable, DialogComments.DialogCommentsListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Button SaveExitButton, ExitButton, nextScanButton, retryButton;
    private String currentReceiveImgPath;
    /**
     * Set in onCreateView from the launching intent. It decides whether Next opens the report
     * directly and whether onLiveReport rebuilds one tyre or all four.
     */
    private boolean rescan;
    private TextView photoTxt;
    private double flMin;
    private OnLiveScanDecisionFragmentInteractionListener mListener;
    /**
     * Defaults to true and is shared by every instance; it is only written and read through
     * setSummerSeason and isSummerSeason.
     */
    private static boolean summerSeason = true;
    /**
     * Per-tyre warning values, set through the static setters and passed into each Tyre built in
     * onLiveReport.
     */
    private static int flWarning, rlWarning, frWarning, rrWarning;
    final LiveScanImageFragment_Obj liveScanImageFragmentObj = new LiveScanImageFragment_Obj();
    /**
     * Per-tyre season codes, passed both to the Tyre objects and to addToDatabase; currentSeason
     * is only reached through its own accessors.
     */
    private static int currentSeason, flSeason, rlSeason, rrSeason, frSeason;
    /**
     * Static so that a rescan, which replaces only the tyre at rescanLocation, still sends the
     * other tyres built by an earlier report in the same process.
     */
    private static Tyre flTyre, rlTyre, rrTyre, frTyre;
    /**
     * 0 is front left, 1 front right, 2 rear left, and any other value is handled as rear right;
     * these match the position index given to each Tyre.
     */
    private int rescanLocation;
    /**
     * The four per-tyre depth strings start empty and are filled through the instance setters
     * below; because they are static, every instance sees the same values.
     */
    private static String flDepths = "", rlDepths = "", rrDepths = "", frDepths="",
    csvFlDepths, csvRlDepths, csvRrDepths, csvFrDepths;
    private Button reportButton;
    Activity activity;
    private String[] currentResultValues;
    ManageDisplay mManageDisplayListener;

    static Bitmap frontLeftPhoto, frontRightPhoto, rearLeftPhoto, rearRightPhoto;

    //For Adding data to database.
    AddToDatabase addToDatabaseListener;
    /**
     * Per-tyre comments, cleared in onCreateView when a scan is not a rescan and kept through a
     * rescan. They flow into both the Tyre objects and the database records.
     */
    public static String frontLeftComment;
    public static String rearLeftComment;
    public static String frontRightComment;
    public static String rearRightComment;

    public LiveScanDecisionFragment() {

        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LiveScanDecisionFragment.
     */
    public static LiveScanDecisionFragment newInstance(String param1, String param2) {
        LiveScanDecisionFragment fragment = new LiveScanDecisionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_circular_live_scan_decision, container, false);
        // Restarts the Next-press count each time the view is built, so every new decision screen
        // allows three advances before the final save.
        counter = 0;

        //Read the rescan state from the launching intent.
        Intent intentanswer = getActivity().getIntent();
        Bundle extras = null;
        boolean rescanSpareTyre = false;
        if (intentanswer != null){
            extras = intentanswer.getExtras();
            rescanSpareTyre = intentanswer.getExtras().getBoolean(RealLiveScanActivity.spareTyreExtras);
        }
        // The "Rescan" boolean reads as false when the extra is absent, so a plain launch behaves
        // as a normal scan.
        rescan = (intentanswer != null && intentanswer.getExtras().getBoolean("Rescan"));

        if(rescan){
            // Which tyre a rescan rebuilds; see rescanLocation for the values.
            rescanLocation = intentanswer.getExtras().getInt("StartTyreExtras");
            Log.d("HISTORYTEST", flDepths);
        } else {
            // A fresh scan drops comments left from the previous vehicle; a rescan skips this so
            // the comments on the untouched tyres survive into the report.
            frontLeftComment = null;
            frontRightComment = null;
            rearLeftComment = null;
            rearRightComment = null;
        }

        final FloatingActionButton fab_Info, fab_Retry, fab_Photo, fab_Next;

        fab_Info = (FloatingActionButton) root.findViewById(R.id.comment_fab);
        fab_Retry = (FloatingActionButton) root.findViewById(R.id.retry_fab);
        fab_Photo = (FloatingActionButton) root.findViewById(R.id.photo_fab);
        fab_Next = (FloatingActionButton) root.findViewById(R.id.next_fab);

        photoTxt = (TextView) root.findViewById(R.id.photo_txtView);

        final LiveScanTyreLocationFragment liveScanTyreLocationFragment = LiveScanTyreLocationFragment.getInstance();

        fab_Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rescan only ever covers one tyre, so Next goes straight to the report with no
                // database step or counter.
                if (rescan) {
                    Log.d("LiveScan", "IS RESCAN");
                    onLiveReport(getActivity());
                }
                if (!rescan) {
                    // With counter starting at 0, the presses at counts 0, 1 and 2 each record a
                    // tyre and advance, giving three advances. The press at count 3 takes the else
                    // branch and finishes the fourth tyre.
                    if (counter < 3) {
                        Log.d("LiveScanActivityCount:", Integer.toString(counter));
                        onLiveNextScan();
                        counter++;

                        // A 500 ms vibration confirms the advance to the operator.
                        Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        vibe.vibrate(500);

                    } else {
                        // The progress dialog is shown at once, while the finishing work runs
                        // later.
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Processing Data");
                        progressDialog.show();
                        run();
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                new XWalkViewFragment();
                            }
                        };
                        t.start();

                        // The Handler is created on the UI thread, so the posted runnable runs
                        // there after 1000 ms. It records the last tyre, tells the host to save,
                        // opens the report and then closes the dialog, in that order.
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    if (!rescan) {
                                        addDatabase();
                                    }
                                    onLiveScanSaveExit();
                                    onLiveReport();
                                    progressDialog.dismiss();
                                }catch (SecurityException e){
                                    Log.e("LiveScan", e.toString());
                                    Toast.makeText(getActivity(), "Data Error", Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        handler.postDelayed(runnable, 1000);
                    }
                }
            }
        });



        //Retry the next scan
        fab_Retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryScan();
            }
        });

        //Add commments to comment section
        fab_Info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLiveCommentsDialog();
            }
        });

        fab_Photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code chosen from the current tyre location decides which Bitmaps
                // slot onActivityResult fills when the camera returns.
                takeTyrePhoto(getCurrentTyreRequestCode());
            }
        });
        return root;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    public void onLiveCommentsDialog(){
        DialogFragment dialog = new DialogComments();
        // Targeting this fragment lets DialogComments deliver its result back through
        // DialogCommentsListener.
        dialog.setTargetFragment(this,0);
        dialog.show(getFragmentManager(),"CommentsDialog");
    }
    public void onLiveScanSaveExit() {
        if (mListener != null) {
            mListener.onLiveScanDecisionFragmentInteraction_SaveExit();
        }
    }

    public void onLiveScanExit(){
        if (mListener != null) {
            mListener.onLiveScanDecisionFragmentInteraction_Exit();
        }
    }

    /**
     * Records the current tyre only when a database callback is attached, then moves the shared
     * tyre location on to the next position.
     */
    public void onLiveNextScan(){
        if(addToDatabaseListener != null){
            addDatabase();
        }
        LiveScanTyreLocationFragment.determineNextTyreLocation();
    }

    /**
     * Acts only while Constants reports that a start command should be sent. It asks the host to
     * reset its display, then sends "Start" on a background thread. A reply containing RESPCMD_OK
     * clears the flag; any other reply calls Constants.sendStartCommand instead.
     */
    public void onRetryScan(){
        //Resend the start command.
        if(Constants.getSendStartCommand()){
            mManageDisplayListener.onRescanClick();
            Log.d("Constants", "sendStartCommand: ");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String scanComplete = MainMenuActivity.sys.SendCommand_HandShake2("Start", 0);
                    Log.d("Constants ", scanComplete);
                    if (scanComplete.contains("RESPCMD_OK")) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                        Constants.setSendStartCommand(false);
                    }else{
                        Constants.sendStartCommand();
                    }
                }
            }).start();
        }
    }

    public void onLiveReport(){
        onLiveReport(getActivity());
    }

    /**
     * Builds the report intent: the registration number, up to four Tyre extras and a JSON string
     * of firmware versions. It then starts ReportActivity from the given activity, so it can run
     * from a host that is not this fragment's own.
     */
    public void onLiveReport( Activity activity) {
        try {

            Map<String, String> map = new HashMap<>();
            // Firmware versions are read only when the scanner channel reports connected (1). An
            // IndexOutOfBoundsException from the query is printed and leaves the map empty.
            if (MainMenuActivity.sys.IsChannelConnected() == 1) {
                try {
                    map = MainMenuActivity.sys.Version_Sensor();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            // Create JSON object for the firmware versions
            JsonObject firmwareVersions = new JsonObject();
            // Each sensor entry becomes one string property of the JSON object. An empty map gives
            // the string "{}".
            if (map != null) {
                for (String s : map.keySet()) {
                    firmwareVersions.addProperty(s, map.get(s));
                }
            }

            // Set the report parameters
            Log.d("Button Press", activity.toString());

            String vehicleRegistration = RealLiveScanActivity.getRegNum();
            Intent reportIntent = new Intent(activity, ReportActivity.class);
            reportIntent.putExtra("regNum", vehicleRegistration);

            // Minimum tread values come from RealLiveScanActivity and become each Tyre's minimum
            // tread.
            double flTread = RealLiveScanActivity.getFlMin();
            double rlTread = RealLiveScanActivity.getRlMin();
            double rrTread = RealLiveScanActivity.getRrMin();
            double frTread = RealLiveScanActivity.getFrMin();
            Log.d("RESCAN", "rescan location " + Integer.toString(rescanLocation));

            // A rescan replaces only the tyre at rescanLocation; the other static Tyre fields keep
            // whatever an earlier report built.
            if (rescan) {
                if(rescanLocation == 0){

                    flTyre = new Tyre(0, flTread, flDepths,
                            LiveScanTyreLocationFragment.flTyreManufacturer, frontLeftComment,
                            LiveScanTyreLocationFragment.flSpeedRating, flSeason,
                            flWarning,LiveScanTyreLocationFragment.flDotCode);

                } else if(rescanLocation == 1){
                    frTyre = new Tyre(1, frTread, frDepths,
                            LiveScanTyreLocationFragment.frTyreManufacturer, frontRightComment,
                            LiveScanTyreLocationFragment.frSpeedRating, frSeason,
                            frWarning,LiveScanTyreLocationFragment.frDotCode);

                } else if(rescanLocation == 2){
                    rlTyre = new Tyre(2, rlTread, rlDepths, LiveScanTyreLocationFragment.rlTyreManufacturer, rearLeftComment,
                            LiveScanTyreLocationFragment.rlSpeedRating, rlSeason, rlWarning, LiveScanTyreLocationFragment.rlDotCode);

                } else {
                    rrTyre = new Tyre(3, rrTread, rrDepths, LiveScanTyreLocationFragment.rrTyreManufacturer, rearRightComment,
                            LiveScanTyreLocationFragment.rrSpeedRating, rrSeason, rrWarning, LiveScanTyreLocationFragment.rrDotCode);
                }
            }
            else {
                // A normal scan rebuilds all four tyres from the current static depths, warnings,
                // seasons and comments together with the location fragment's manufacturer, speed
                // rating and DOT code.
                flTyre = new Tyre(0, flTread, flDepths,
                        LiveScanTyreLocationFragment.flTyreManufacturer, frontLeftComment,
                        LiveScanTyreLocationFragment.flSpeedRating, flSeason,
                        flWarning,LiveScanTyreLocationFragment.flDotCode);


                frTyre = new Tyre(1, frTread, frDepths,
                        LiveScanTyreLocationFragment.frTyreManufacturer, frontRightComment,
                        LiveScanTyreLocationFragment.frSpeedRating, frSeason,
                        frWarning,LiveScanTyreLocationFragment.frDotCode);

                rlTyre = new Tyre(2, rlTread, rlDepths, LiveScanTyreLocationFragment.rlTyreManufacturer, rearLeftComment,
                        LiveScanTyreLocationFragment.rlSpeedRating, rlSeason, rlWarning, LiveScanTyreLocationFragment.rlDotCode);

                rrTyre = new Tyre(3, rrTread, rrDepths, LiveScanTyreLocationFragment.rrTyreManufacturer, rearRightComment,
                        LiveScanTyreLocationFragment.rrSpeedRating, rrSeason, rrWarning, LiveScanTyreLocationFragment.rrDotCode);
            }

            Log.d("FLMIN", Double.toString(flTyre.getMinTread()) + " " + Double.toString(flTread));
            Log.d("LiveScanDecision", "" + flTyre.getComment());

            // Tyres that were never built stay null and are left out of the intent, which can
            // happen after a rescan with no earlier full report.
            if (flTyre != null) {
                reportIntent.putExtra("flTyre", flTyre);
            }
            if (rlTyre != null) {
                reportIntent.putExtra("rlTyre", rlTyre);
            }
            if (rrTyre != null) {
                reportIntent.putExtra("rrTyre", rrTyre);
            }
            if (frTyre != null) {
                reportIntent.putExtra("frTyre", frTyre);
            }
            if (map != null && firmwareVersions != null) {
                String firmwareString = firmwareVersions.toString();
                Log.d("LiveScanDecisionFragment", String.format("Firmware string: %s", firmwareString));
                // Firmware data travels as a JSON string extra rather than a parcelled object.
                reportIntent.putExtra("firmwareVersions", firmwareString);
            }
            Log.d("Rescan", flTyre.getDepths());
            activity.startActivity(reportIntent);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the interaction listener is checked by instanceof. The casts to ManageDisplay and
        // AddToDatabase throw ClassCastException if the host lacks them.
        if (!(context instanceof OnLiveScanDecisionFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener + ManageDisplay interfaces");
        }else{
            mListener = (OnLiveScanDecisionFragmentInteractionListener) context;
            mManageDisplayListener = (ManageDisplay) context;

            // The database callback is kept from the first attach. onDetach clears only mListener,
            // so this reference survives a detach.
            if(addToDatabaseListener == null){
                addToDatabaseListener = (AddToDatabase) context;
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface AddToDatabase {
        /**
         * Receives one tyre's comment, manufacturer, speed rating and season code for the tyre
         * currently being scanned.
         */
        void addToDatabase(String notes, String tyreManufacturer, String speedRating, int season);
}

    public interface ManageDisplay {
        void onRescanClick();
    }

    public interface OnLiveScanDecisionFragmentInteractionListener {
        void onLiveScanDecisionFragmentInteraction_SaveExit();

        void onLiveScanDecisionFragmentInteraction_Exit();
    }

    /**
     * Chooses the comment, manufacturer, speed rating and season of the current tyre location and
     * hands them to the host. Both spellings of each location, with and without a space, match,
     * and an unrecognised location records nothing.
     */
    private void addDatabase(){
        Log.d("HISTORY", "addDatabase");
        switch (LiveScanActivity.getCurrentTyreLoc()) {
            case "FrontLeft":
            case "Front Left":
                addToDatabaseListener.addToDatabase(frontLeftComment, LiveScanTyreLocationFragment.flTyreManufacturer, LiveScanTyreLocationFragment.flSpeedRating, flSeason);
                break;

            case "FrontRight":
            case "Front Right":
                addToDatabaseListener.addToDatabase(frontRightComment, LiveScanTyreLocationFragment.frTyreManufacturer, LiveScanTyreLocationFragment.frSpeedRating, frSeason);
                break;

            case "RearLeft":
            case "Rear Left":
                addToDatabaseListener.addToDatabase(rearLeftComment, LiveScanTyreLocationFragment.rlTyreManufacturer, LiveScanTyreLocationFragment.rlSpeedRating, rlSeason);
                break;

            case "RearRight":
            case "Rear Right":
                addToDatabaseListener.addToDatabase(rearRightComment, LiveScanTyreLocationFragment.rrTyreManufacturer, LiveScanTyreLocationFragment.rrSpeedRating, rrSeason);
                break;

        }
    }




    public void AddVehicleClick(){

    }
    //Camera

    public void takeTyrePhoto(int currentTyreRequestCode) {
        Intent cameraTyrePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tempFile = new File(RealLiveScanActivity.currentWorkingFolder + "/"
                + RealLiveScanActivity.getCurrentTyreLoc() + "Photo.png");
        Uri fileUri = Uri.fromFile(tempFile);
        cameraTyrePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(cameraTyrePhotoIntent, currentTyreRequestCode);
        Log.d("LiveScanCamera", "Request Code :" + Integer.toString(currentTyreRequestCode));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "RequestCode " + Integer.toString(requestCode));


        // Rebuilds the same file path that takeTyrePhoto gave the camera, so both refer to one
        // file per tyre location.
        File currentFile = new File(RealLiveScanActivity.currentWorkingFolder + "/"
            + RealLiveScanActivity.getCurrentTyreLoc() + "Photo.png");

        // Downsample the captured photo and write it back over the original file
        Bitmap bmp = CarCameraTab.decodeSampledBitmapFromFile(currentFile.getAbsolutePath(), 480, 480);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(currentFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only a successful capture stores the bitmap and path. 101 goes to front left, 102 to
        // rear left, 103 to rear right and 104 to front right, matching getCurrentTyreRequestCode.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            Bitmaps.setFlPicture(bmp, currentFile.getAbsolutePath());

            Log.d("LiveScanCamera", "FrontLeftPhoto Bitmap set");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 102) {
            Bitmaps.setRlPicture(bmp, currentFile.getAbsolutePath());
            Log.d("RealLiveScan", RealLiveScanActivity.currentWorkingFolder);
            Log.d("LiveScanCamera", "RearLeftPhoto Bitmap set");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 103) {
            Bitmaps.setRrPicture(bmp, currentFile.getAbsolutePath());
            Log.d("LiveScanCamera", "RearRightPhoto Bitmap set");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 104) {
            Bitmaps.setFrPicture(bmp, currentFile.getAbsolutePath());
            Log.d("LiveScanCamera", "FrontRightPhoto Bitmap set");
        }

    }

    /**
     * Static count of Next advances in the current session, shared by the Next button and
     * powerButton and reset in onCreateView.
     */
    static int counter;


    @Override
    public void run() {

    }


    /**
     * Maps the current tyre location to a camera request code, taking both spellings of each name.
     * For example, "Rear Left" gives 102, which onActivityResult routes to setRlPicture. Any other
     * location gives 100, which matches none of the result branches.
     */
    public static int getCurrentTyreRequestCode(){
        int currentTyreRequestCode = 100;
        switch (LiveScanActivity.getCurrentTyreLoc()) {
            case "FrontLeft":
            case "Front Left":
                currentTyreRequestCode = 101;
                Log.d("LiveScanCamera", "Code = Front Left Camera");
                break;

            case "RearLeft":
            case "Rear Left":
                currentTyreRequestCode = 102;
                break;

            case "RearRight":
            case "Rear Right":
                currentTyreRequestCode = 103;
                break;

            case "FrontRight":
            case "Front Right":
                currentTyreRequestCode = 104;
                break;

            default:
                currentTyreRequestCode = 100;
                Log.d("LiveScanCamera", "Error Default code");
        }
        return currentTyreRequestCode;
    }

    /**
     * These instance setters write static fields, so a value set through any instance is what
     * onLiveReport later reads.
     */
    public void setFlDepths(String flDepths) {
        this.flDepths = flDepths;
    }

    public void setRlDepths(String rlDepths) {
        this.rlDepths = rlDepths;
    }

    public void setRrDepths(String rrDepths) {
        this.rrDepths = rrDepths;
    }

    public void setFrDepths(String frDepths) {
        this.frDepths = frDepths;
    }


    /**
     * Each warning value is copied into its tyre's Tyre when onLiveReport runs.
     */
    public static void setFlWarning(int flWarning) {
        LiveScanDecisionFragment.flWarning = flWarning;
    }

    public static void setRlWarning(int rlWarning) {
        LiveScanDecisionFragment.rlWarning = rlWarning;
    }

    public static void setRrWarning(int rrWarning) {
        LiveScanDecisionFragment.rrWarning = rrWarning;
    }

    public static void setFrWarning(int frWarning) {
        LiveScanDecisionFragment.frWarning = frWarning;
    }

    public static void setSummerSeason(boolean summerSeason) {
        LiveScanDecisionFragment.summerSeason = summerSeason;
    }

    public static int getFlSeason() {
        return flSeason;
    }

    /**
     * Each season code is read both by addDatabase and by onLiveReport.
     */
    public static void setFlSeason(int flSeason) {
        LiveScanDecisionFragment.flSeason = flSeason;
    }

    public static int getRlSeason() {
        return rlSeason;
    }

    public static void setRlSeason(int rlSeason) {
        LiveScanDecisionFragment.rlSeason = rlSeason;
    }

    public static int getRrSeason() {
        return rrSeason;
    }

    public static void setRrSeason(int rrSeason) {
        LiveScanDecisionFragment.rrSeason = rrSeason;
    }

    public static int getFrSeason() {
        return frSeason;
    }

    public static void setFrSeason(int frSeason) {
        LiveScanDecisionFragment.frSeason = frSeason;
    }

    public static void setCurrentSeason(int currentSeason) {
        LiveScanDecisionFragment.currentSeason = currentSeason;
    }

    public static int getCurrentSeason() {
        return currentSeason;
    }


    /**
     * Physical button handler: a true press opens the report from the given activity; false does
     * nothing.
     */
    public void powerButton(Boolean powerButton, Activity activity){
        Log.d("LiveScan Button", "Button Press Detected");
        Log.d("LiveScan Button", activity.toString());

        if(powerButton){
            onLiveReport(activity);
        }
    }

    /**
     * Three-way button handler. True opens the report. False with sendStartCommand asks Constants
     * to send the start command. Otherwise it advances like Next while fewer than three advances
     * have been made, without vibration; at three or more it does nothing.
     */
    public void powerButton(Boolean powerButton, Activity activity, Boolean sendStartCommand){
        Log.d("LiveScan Button", "Button Press Detected");
        Log.d("LiveScan Button", activity.toString());

        if(powerButton){
            onLiveReport(activity);
        } else{
            if(sendStartCommand){
                Constants.sendStartCommand();
            } else{
                if (counter < 3) {
                    Log.d("LiveScanActivityCount:", Integer.toString(counter));
                    onLiveNextScan();
                    counter++;
                }
            }
        }
    }








    public static boolean isSummerSeason(){return summerSeason;}


}
