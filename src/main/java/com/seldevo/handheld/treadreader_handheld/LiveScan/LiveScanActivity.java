/*
 * Runs the live tyre-scan screen. Every status string, whether from the device channel through
 * onCommunicationInteraction or from the two image fragments, goes through callFromCPP2, which
 * posts it to the UI thread and hands it to one cpp2On handler per message kind. Results messages
 * become per-tread depths; these are coloured against the summer or winter thresholds, judged for
 * wear, appended to a text file and passed to LiveScanDecisionFragment per tyre. Image messages
 * lead to a raw-to-obj conversion and a rendered preview. onCreate runs first, then
 * LoadActivityAsync binds the result views, adds the fragments and sends the start command.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.MainMenu.BaseActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.Bitmaps;
import com.seldevo.handheld.treadreader_handheld.Report.ConfirmDetailsFragment;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.TreadDepthCarTab;
import com.seldevo.handheld.treadreader_handheld.Settings.NetworkModeDetails;
import com.seldevo.handheld.treadreader_handheld.Settings.SoftwareSettings;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.Utils.Primitives;
import com.seldevo.handheld.treadreader_handheld.XWalkViewFragment;
import com.seldevo.middlewaredemo.DeviceCommunication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class LiveScanActivity extends AppCompatActivity implements LiveScanStatusFragment.OnFragmentInteractionListener2,
        LiveScanImageFragment.OnFragmentInteractionListener3, DeviceCommunication.OnCommunicationInteractionListener,
        LiveScanTyreLocationFragment.GetTyreLocation, LiveScanImageFragment_Obj.OnFragmentInteractionListener_Obj, XWalkViewFragment.RenderComplete,
        LiveScanDecisionFragment.AddToDatabase{
    protected TextView batteryStatus,wifiStatus;
    /**
     * Bound in LoadActivityAsync. setWearIndicator shows it with one of three warning drawables,
     * or makes it invisible for even wear.
     */
    protected ImageView wearIndicator;
    private ImageButton seasonImageButton;
    private String batteryLevel;
    /**
     * Partial wake lock that keeps the CPU running while the screen is off. It is acquired once in
     * onCreate and released in onPause.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Status list fragment, created in onCreate and added to container1. setListStatus and the
     * cpp2On handlers write their status text to it.
     */
    LiveScanStatusFragment listFrag;
    private LiveScanDecisionFragment liveScanDecisionFragment;
    private ImageView scanImg,scanImgTest;
    private FrameLayout frameLayout;
    /**
     * Static, so other classes share it and it outlives this activity. It may hold the spaced form
     * such as "Front Left" or the unspaced "FrontLeft", and callFromCPP2 strips its spaces in
     * place.
     */
    protected static String currentTyreLoc;
    /**
     * Static, so startTimer can cancel the reconnect timer left by any earlier instance before it
     * schedules a new one. MyTimerTask cancels it once the channel is connected.
     */
    private static Timer timer;
    private RelativeLayout scanResults;
    /**
     * Six depth TextViews at indices 0 to 5, bound in LoadActivityAsync. The array is null until
     * that task has run, and showResults and setResultsValues rely on it.
     */
    private TextView[] value_but;
    private LiveScanImageFragment imageFrag;
    private LiveScanFragmentImage liveScanFragmentImage;
    private XWalkViewFragment objImageFrag;
    /**
     * Prefix of the message that carries a received file path. cpp2OnDefault strips it off to get
     * the path.
     */
    private static final String recvImgHeader = "ImageReceived=";
    private String statusStr;
    private static final String resultsHeader = "Results=";
    /**
     * A message equal to exactly this string is handled as a result with no values, the same as a
     * message equal to "Results".
     */
    private static final String invalidHeader = "Re";
    protected static String regNumStr;
    /**
     * Static path of the last received file. After a .raw or .sv conversion it is replaced by the
     * .obj path, which getCurrentReceivecImgPath then returns.
     */
    private static String currentReceivecImgPath;
    private static final int maxResultValues = 6;
    /**
     * 0 means summer and 1 means winter. The season button toggles it, and it picks the colour
     * thresholds, the conversion limits and the season recorded for each tyre.
     */
    private int summerWinter = 0;
    /**
     * Set after an invalid result when the tyre is known, so the next button press takes the redo
     * branch. That press or a finished render clears it.
     */
    private boolean redo;
    /**
     * Four sentinel depths. cpp2OnInvalidResults fills them with "0.0", so the display shows N/A
     * in four slots.
     */
    private final String[] errorVals = new String[4];
    /**
     * Depth strings of the last result, in mm. They are passed to ChangeTyreLoc together with the
     * received file path.
     */
    private String[] currentResultsValues;
    /**
     * Tyre whose earlier scan is shown on a rescan, taken from the StartTyreExtras extra: 0 front
     * left, 1 front right, 2 rear left, 3 rear right.
     */
    protected int rescanLoc;
    private int scanNo = 0;
    /**
     * True when the intent asked for a rescan. It suppresses the start command and is cleared by
     * the next button press in the decision view.
     */
    private boolean rescan = false;
    /**
     * Depth thresholds in mm, static and shared by all instances. loadThreasholdPreferences loads
     * them, and they are used for the result colours and the obj conversion.
     */
    private static double winterMin;
    private static double summerMin;
    private static double winterMax;
    private static double summerMax;

    /**
     * Takes effect only when regNumStr is already set. The registration is then stored
     * upper-cased, so "ab12" becomes "AB12", and statusStr is replaced.
     */
    public void setDetails(String rego, String status) {
        if (regNumStr != null) {
            Log.d("LivScan Folder", regNumStr);
            if (regNumStr != null)
                regNumStr = rego.toUpperCase();
            statusStr = status;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_livescan);
        // Built from regNumStr and statusStr as they stand at this point. The intent's
        // RegNumExtras is read further down, after these fragments exist.
        listFrag = LiveScanStatusFragment.newInstance(regNumStr, statusStr);
        imageFrag = LiveScanImageFragment.newInstance(regNumStr, "5");
        objImageFrag = new XWalkViewFragment();
        liveScanFragmentImage = new LiveScanFragmentImage();
        scanImg = findViewById(R.id.container_img);
        frameLayout = findViewById(R.id.container1);
        // Keeps the display on during scanning. The wake lock below separately keeps the CPU
        // running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        liveScanDecisionFragment = new LiveScanDecisionFragment();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        // Acquired once for each creation. onPause releases it, and nothing here acquires it again
        // on resume.
        wakeLock.acquire();
        try{  // reads the "Rescan", "StartTyreExtras" and "RegNumExtras" extras from the intent
            Intent intent = getIntent();
            // getExtras() returns null when the intent has no extras, and the NullPointerException
            // that follows is caught below. The three reads run in order, so a throw here leaves
            // rescan false, rescanLoc 0 and regNumStr unchanged.
            rescan = intent != null && intent.getExtras().getBoolean("Rescan");
            rescanLoc = intent != null ? intent.getExtras().getInt("StartTyreExtras") : 0;
            regNumStr = intent != null ? intent.getExtras().getString("RegNumExtras") : "";
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        // This task binds the result views and adds the fragments. Its onPostExecute runs later on
        // the UI thread, after onCreate has returned.
        new LoadActivityAsync().execute();
        wifiStatus = findViewById(R.id.wifi_status_txt);
        batteryStatus = findViewById(R.id.battery_status_txt);
        // Shows the battery level last stored in BaseActivity, with "%" appended.
        batteryStatus.setText(BaseActivity.batteryLevel + "%");
        wifiStatus.setText(Constants.getWifiName(this));

        // Check storage permissions
        int permissionCheck3 = ActivityCompat.checkSelfPermission(LiveScanActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only warns. No permission request is made here, so the user has to grant the permission
        // in the phone settings.
        if (permissionCheck3 != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(LiveScanActivity.this,"Must grant storage permissions to scan, enable in phone settings",
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void sendTyreLocText(String location){
        // Stored in the unspaced form so that the switches in setTyreWarnings, renderComplete and
        // showDecision match it.
        currentTyreLoc = normaliseTyreLoc(location);
        Log.d("LiveScanActivity", "Current Tyre Location" + location);
    }

    public static String getCurrentTyreLoc() {
        // Normalised again on read, because other code can write the protected static field in its
        // spaced form.
        return normaliseTyreLoc(currentTyreLoc);
    }

    public static String normaliseTyreLoc(String tyreLoc) {
        // Internal location strings to be used when sending and receiving from the scanner
        if (tyreLoc != null) {
            // Both spellings of each wheel map to the unspaced one: "Rear Left" and "RearLeft"
            // both give "RearLeft". Null and any other string, such as "Spare", are returned
            // unchanged.
            switch (tyreLoc) {
                case "Front Left":
                case "FrontLeft":
                    return "FrontLeft";
                case "Front Right":
                case "FrontRight":
                    return "FrontRight";
                case "Rear Left":
                case "RearLeft":
                    return "RearLeft";
                case "Rear Right":
                case "RearRight":
                    return "RearRight";
            }
        }
        return tyreLoc;
    }

    /**
     * Hides all six result slots, then fills one slot per value. Left tyres start at index
     * result_strings.length - 1 and count down, right tyres start at 0 and count up: four values on
     * a left tyre land in slots 3, 2, 1, 0, on a right tyre in 0, 1, 2, 3. Filling stops once the
     * index reaches maxResultValues.
     */
    private void setResultsValues(String[] result_strings) {
        Log.d("LiveScan Results: ", Arrays.toString(result_strings));
        Log.d("Result Count: ", Integer.toString(result_strings.length));
        // Every slot is hidden first, so slots filled by a longer previous result do not stay
        // visible.
        for (TextView m : value_but) {
            m.setVisibility(View.GONE);
        }

        int currentScanFilledIndex;
        TextView currentTyreText = findViewById(R.id.livescan_tyrechoose_titletyrelocation);
        // The fill direction comes from the location title text, which has spaces, not from
        // currentTyreLoc. A missing title view counts as a right tyre.
        if (currentTyreText!=null && (Objects.equals(currentTyreText.getText().toString(), "Front Left") || Objects.equals(currentTyreText.getText().toString(), "Rear Left"))){
            currentScanFilledIndex = result_strings.length - 1;
        } else {
            currentScanFilledIndex = 0;
        }

        for (String result : result_strings) {
            if (currentScanFilledIndex >= maxResultValues)
                break;
            double dValues[] = new double[result_strings.length];
            // In mm mode the wear pattern is judged here from the whole array. A non-numeric value
            // makes setWearIndicator throw NumberFormatException, which turns into a retry toast.
            if(mmKey()) {
                try{
                    Log.d("COMPARISONVALS", Arrays.toString(result_strings));
                    setWearIndicator(result_strings);
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Scan Error, please re-try", Toast.LENGTH_SHORT).show();
                }
            }

            int set_colour; //setting colour of scan results in value_but, to match the thresholds stored in shared preferences
            Log.d("LiveScanActivity", "getting colour for " + result + "; winter max is " + winterMax + ", winter min is " + winterMin);
            Log.d("LiveScanActivity", "getting colour for " + result + "; summer max is " + summerMax + ", summer min is " + summerMin);
            // Winter uses winterMin and winterMax, and summer uses the summer pair, all in mm. The
            // result is compared as mm even when it is shown in inches.
            if (summerWinter == 1) { //checks if it's winter
                set_colour = MainMenuActivity.getMinColour(result, winterMin, winterMax);  // these max and min vals refer to the currently set thresholds
            } else { //else it's summer
                set_colour = MainMenuActivity.getMinColour(result, summerMin, summerMax);
            }
            Log.d("LiveScanActivity", "colour turned out as " + set_colour);
            if(!mmKey()) {
                // Inch mode multiplies the mm value by 0.03937007874015748, which is 1/25.4, so
                // 5.0 mm gives about 0.19685 in. Primitives.decimalTo32 turns that into the text
                // shown before "/32".
                double DoubleVal = Double.parseDouble(result);
                double resultCM = DoubleVal * 0.03937007874015748;
                BigDecimal bd = new BigDecimal(resultCM);  /*converting mm to inch*/
                MathContext mc = new MathContext(0);
                bd = bd.round(mc);
                resultCM = bd.doubleValue();
                String inchVal = Primitives.decimalTo32(resultCM);
                value_but[currentScanFilledIndex].setText(inchVal+"/32");
                value_but[currentScanFilledIndex].setTextColor(set_colour);
                value_but[currentScanFilledIndex].setVisibility(View.VISIBLE);
                Log.d("InchVal",inchVal);
                
            } else {
                value_but[currentScanFilledIndex].setText(result);
                value_but[currentScanFilledIndex].setTextColor(set_colour);
                value_but[currentScanFilledIndex].setVisibility(View.VISIBLE);
            }

            // "0.0" is the sentinel value that the error handler passes in and "99.0" the scanner's
            // error value; both are displayed as N/A, in inches too.
            if (Objects.equals(result, "99.0") || Objects.equals(result, "0.0")){
                value_but[currentScanFilledIndex].setText("N/A");
                value_but[currentScanFilledIndex].setText("N/A");
            }

            if (currentTyreText != null) {
                // Left tyres fill the values backwards, right tyres forwards
                if (Objects.equals(currentTyreText.getText().toString(), "Front Left") ||
                        (Objects.equals(currentTyreText.getText().toString(),"Rear Left"))){
                    currentScanFilledIndex --;
                } else if (Objects.equals(currentTyreText.getText().toString(),"Front Right") ||
                        (Objects.equals(currentTyreText.getText().toString(),"Rear Right"))){
                    currentScanFilledIndex ++;
                }
            } else {
                // Without a title view the slots fill forwards, as they do for a right tyre.
                currentScanFilledIndex ++;
            }

        }
    }

    /**
     * Reads generalPreferences. A missing mmKey defaults to true, so values are shown in mm unless
     * inch mode has been chosen.
     */
    private boolean mmKey(){
        boolean mmVal;
        SharedPreferences mmPreferences = this.getSharedPreferences("generalPreferences", Context.MODE_PRIVATE);
        mmVal = mmPreferences.getBoolean("mmKey",true);
        if (mmVal){
            return true;
        } else {
           return false;
        }
    }

    private void setWearIndicator(String[] values) {
        Log.d("ComparisonVal", Arrays.toString(values));
        // Every value is parsed as a double. A non-numeric value throws NumberFormatException out
        // to the caller, which catches it.
        double[] dValues = new double[values.length];
        for (int i=0; i<values.length; i++){
            dValues[i]=Double.valueOf(values[i]);
        }
        double max = Primitives.max(dValues);
        double min=  Primitives.min(dValues);
        // The spread between the deepest and the shallowest tread decides between even and uneven
        // wear. For [6.0, 4.0, 4.5, 6.2] it is 6.2 - 4.0 = 2.2 mm.
        double difference = max-min;

        Log.d("LiveScanActivity", "MinResult: " + Double.toString(min));
        Log.d("LiveScanActivity", "MaxResult: " + Double.toString(max));
        int minIn = Primitives.getArrayIndex(dValues,min);
        int maxIn = Primitives.getArrayIndex(dValues,max);
        int arrlen = dValues.length;
        // arrlen becomes the index of the last value. The first and last values are treated as the
        // two edges of the tread.
        arrlen = arrlen-1;
        Log.d("LiveScanActivity", "MinResultIndex " + Double.toString(minIn));
        Log.d("LiveScanActivity", "MaxResultIndex " + Double.toString(maxIn));
        Log.d("LiveScanActivity", "Array Size " + Integer.toString(arrlen));
        Log.d("LiveScanActivity", "Last Index  = : " + Double.toString(dValues[arrlen]));
        //determine wear type
        Log.d("LiveScanActivity","WearIndicator");
        // With two or fewer values nothing changes: no warning is recorded and the indicator keeps
        // its previous state.
        if (values.length>2) {
            // The branches below run in order, and the first match wins. The codes passed to
            // setTyreWarnings are 3 with the high-pressure drawable, 2 with the low-pressure
            // drawable and 1 with the misalignment drawable.
            if (difference >= 1) {
                //if the difference is at least 1mm, not even wear
                Log.d("LiveScanActivity", "Uneven Wear Detected");
                wearIndicator.setVisibility(View.VISIBLE);
                if (max == dValues[0] && ((dValues[0] - dValues[arrlen]) < 1)) { //max at the first edge and both edges within 1mm, i.e symmetric edge wear
                    wearIndicator.setImageDrawable(getDrawable(R.drawable.high_pressure_warning));
                    Log.d("LiveScanActivity", "Symmetric edge wear");
                    setTyreWarnings(currentTyreLoc, 3);
                    wearIndicator.setVisibility(View.VISIBLE);
                } else if (max == dValues[arrlen] && ((dValues[arrlen] - dValues[0]) < 1)) {  //same as above
                    wearIndicator.setImageDrawable(getDrawable(R.drawable.high_pressure_warning));
                    Log.d("LiveScanActivity", "Symmetric edge wear");
                    setTyreWarnings(currentTyreLoc, 3);
                    wearIndicator.setVisibility(View.VISIBLE);
                } else if (min == dValues[0] && ((dValues[arrlen] - dValues[0]) < 1)) { //min at the first edge and both edges within 1mm, i.e centre wear
                    wearIndicator.setImageDrawable(getDrawable(R.drawable.low_pressure_warning));
                    Log.d("LiveScanActivity", "Centre Wear");
                    wearIndicator.setVisibility(View.VISIBLE);
                    setTyreWarnings(currentTyreLoc, 2);
                } else if (min == dValues[arrlen] && ((dValues[0] - dValues[arrlen]) < 1)) { //same as above
                    wearIndicator.setImageDrawable(getDrawable(R.drawable.low_pressure_warning));
                    Log.d("LiveScanActivity", "Centre Wear");
                    wearIndicator.setVisibility(View.VISIBLE);
                    setTyreWarnings(currentTyreLoc, 2);
                } else if ((dValues[0] >= (min + 1) && (dValues[arrlen]) <= (min + 1)) || ((dValues[arrlen]) >= (min + 1) && (dValues[0]) <= (min + 1))) {  //one edge at least 1mm above the minimum and the other not, i.e asymmetric edge wear
                    Log.d("LiveScanActivity", "Asymmetric edge wear");
                    setTyreWarnings(currentTyreLoc, 1);
                    wearIndicator.setVisibility(View.VISIBLE);
                    wearIndicator.setImageDrawable(getDrawable(R.drawable.miss_alignment_warning));
                } else if ((min == dValues[0] && dValues[arrlen] >= (min + 1)) || (min == dValues[arrlen] && dValues[0] >= (min + 1))) {
                    Log.d("LiveScanActivity", "Asymmetric edge wear");
                    setTyreWarnings(currentTyreLoc, 1);
                    wearIndicator.setVisibility(View.VISIBLE);
                    wearIndicator.setImageDrawable(getDrawable(R.drawable.miss_alignment_warning));
                } else { //else it's the centre
                    wearIndicator.setImageDrawable(getDrawable(R.drawable.low_pressure_warning));
                    Log.d("LiveScanActivity", "Centre Wear");
                    wearIndicator.setVisibility(View.VISIBLE);
                    setTyreWarnings(currentTyreLoc, 2);
                }
            }else {
                //else it's even wear: expect the image to be flat
                Log.d("LiveScanActivity", "Even Wear");
                // A spread under 1 mm gives code 0. The indicator is hidden but keeps its space in
                // the layout.
                setTyreWarnings(currentTyreLoc, 0);
                wearIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setTyreWarnings(String currentTyre, int tyreWarnings){
        // Records the warning code and the current summerWinter for the given wheel in
        // LiveScanDecisionFragment, and sets its current season. Only the four unspaced names
        // match; null, spaced names and any other string record nothing.
        if (currentTyre!= null) {
            switch (currentTyre) {
                case "FrontLeft":
                    LiveScanDecisionFragment.setFlWarning(tyreWarnings);
                    LiveScanDecisionFragment.setFlSeason(summerWinter);
                    LiveScanDecisionFragment.setCurrentSeason(summerWinter);
                    break;
                case "FrontRight":
                    LiveScanDecisionFragment.setFrWarning(tyreWarnings);
                    LiveScanDecisionFragment.setFrSeason(summerWinter);
                    LiveScanDecisionFragment.setCurrentSeason(summerWinter);
                    break;
                case "RearRight":
                    LiveScanDecisionFragment.setRrWarning(tyreWarnings);
                    LiveScanDecisionFragment.setRrSeason(summerWinter);
                    LiveScanDecisionFragment.setCurrentSeason(summerWinter);
                    break;
                case "RearLeft":
                    LiveScanDecisionFragment.setRlWarning(tyreWarnings);
                    LiveScanDecisionFragment.setRlSeason(summerWinter);
                    LiveScanDecisionFragment.setCurrentSeason(summerWinter);
                    break;
            }
        }

    }


    public void setListStatus(String status) {
        // Writes straight into the status fragment's text view, so it works only once that
        // fragment's view exists.
        listFrag._statusTxtView.setText(status);
        Log.d("LiveScanActivity", status);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Resume network socket engine
        if (MainMenuActivity.sys != null) {
            // Points the shared sys object at this activity and checks the channel. This is
            // skipped while sys has not been created.
            MainMenuActivity.sys.ChangeContext(this);
            MainMenuActivity.sys.IsChannelConnected();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // release() throws a RuntimeException when the lock is no longer held, for example on
            // a second pause after the single acquire in onCreate. That case is caught here.
            wakeLock.release();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFragmentInteraction3(String str) {
        // Both image fragments feed the same dispatcher as the device channel, so their strings
        // are handled exactly like device messages.
        callFromCPP2(str);
    }

    @Override
    public void onFragmentInteraction_Obj(String str) {
        callFromCPP2(str);
    }

    /**
     * Empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onFragmentInteraction2(Uri uri) {

    }

    private void AddStatusFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.container1, listFrag);
        try {
            // commit() throws IllegalStateException once the activity state has been saved. In
            // that case the fragment is not added and only a stack trace is printed.
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void AddImageFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds to the same container1 as the other two fragments. Visibility is then switched with
        // hide and show rather than with replace.
        ft.add(R.id.container1, imageFrag);
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void AddObjImageFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Added first in onPostExecute, before the image and status fragments.
        ft.add(R.id.container1, objImageFrag);
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    protected void showResults(boolean action) {
        // Only false has an effect: it hides all six slots and the wear indicator. With true they
        // stay as they are, and setResultsValues makes the filled slots visible.
        if (!action) {
            value_but[0].setVisibility(View.GONE);
            value_but[1].setVisibility(View.GONE);
            value_but[2].setVisibility(View.GONE);
            value_but[3].setVisibility(View.GONE);
            value_but[4].setVisibility(View.GONE);
            value_but[5].setVisibility(View.GONE);
            wearIndicator.setVisibility(View.GONE);

        }
    }

    protected void ShowImageFragment() {
        // Shows container1 and hides the static scan image. ShowImgViewFragment does the reverse.
        frameLayout.setVisibility(View.VISIBLE);
        scanImg.setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(listFrag);
        ft.hide(objImageFrag);
        ft.show(imageFrag);
        ft.show(liveScanDecisionFragment);
        if (objImageFrag != null) {
            try {
                ft.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

    }

    protected void ShowImgViewFragment() {
        // Hides container1 with all its fragments and shows the scan image view, which receives a
        // stored bitmap from Bitmaps.
        frameLayout.setVisibility(View.GONE);
        scanImg.setVisibility(View.VISIBLE);
    }


    private void ShowObjImageFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(listFrag);
        ft.hide(imageFrag);
        ft.show(objImageFrag);
        scanImg.setVisibility(View.VISIBLE);
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    protected void ShowStatusFragment() {
        frameLayout.setVisibility(View.VISIBLE);
        scanImg.setVisibility(View.GONE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Hides both image fragments so that only the status list shows in container1. It is
        // called on start-up, when processing starts and after an invalid scan.
        ft.hide(imageFrag);
        ft.hide(objImageFrag);
        ft.show(listFrag);
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the public void (View) shape that an android:onClick attribute in a layout requires. It
     * restarts the device channel through MainMenuActivity.
     */
    public void OnClick_StatusTitle(View view) {
        reStartCommChannel();
    }

    private void reStartCommChannel() {
        MainMenuActivity.reStartCommChannel();
    }

    public static void Initialize_RscvingFolder(String folderName, boolean showReceivedFiles) {
        Log.d("LiveScanActivity Folder", folderName + showReceivedFiles);
        // Does nothing until MainMenuActivity has created sys.
        if (MainMenuActivity.sys != null) {
            MainMenuActivity.sys.InitializeRscvingFolder(folderName, showReceivedFiles);
        }
    }

    public static void Delete_RscvingFolder(boolean showReceivedFiles) {
        if (MainMenuActivity.sys != null) {
            MainMenuActivity.sys.DeleteReceivingFolder(showReceivedFiles);
        }
    }

    public static void Delete_Rscving_Files(boolean showReceivedFiles) {
        MainMenuActivity.sys.DeleteReceivingFolder(showReceivedFiles);
    }

    public String getCurrentReceivecImgPath() {
        return currentReceivecImgPath;
    }

    public void loadThreasholdPreferences(){
        // Reads treadPreferences into the static thresholds, in mm. A missing key falls back to a
        // default: summer 1.6 to 3.0, winter 3.0 to 4.5.
        SharedPreferences sharedpreferences = getSharedPreferences("treadPreferences", Context.MODE_PRIVATE);
        summerMin = TreadDepthCarTab.getDouble(sharedpreferences,"summerMinKey", 1.6);
        summerMax = TreadDepthCarTab.getDouble(sharedpreferences,"summerMaxKey", 3.0);
        winterMin = TreadDepthCarTab.getDouble(sharedpreferences,"winterMinKey", 3.0);
        winterMax = TreadDepthCarTab.getDouble(sharedpreferences,"winterMaxKey", 4.5);
        Log.d("LiveScan", "Thresholds = summer min: " + Double.toString(summerMin) + ", summer max: " + Double.toString(summerMax) + ", winter min:  " + Double.toString(winterMin) + ", winter max: " + Double.toString(winterMax));
    }

    protected void ChangeTyreLoc(String res, String[] values, int position){
    }


    public void callFromCPP2(String rtnString) {
        Log.d("LiveScanActivity CPP2:", rtnString);
        Log.d("LiveScanActivity CPP2:", MainMenuActivity.sys.statusTitleString);
        // Runs on the calling thread, which may be the channel's, before the post to the UI
        // thread. The raw file name is set from the tyre with its spaces removed in place, so
        // "Front Left" gives "FrontLeft.raw"; with no tyre it is "Temp.raw".
        if(currentTyreLoc!=null) {
            currentTyreLoc = currentTyreLoc.replaceAll(" ", "");
            MainMenuActivity.sys.FileNameRawSet(currentTyreLoc+".raw");
            Log.d("LiveScan", currentTyreLoc+".raw");
        } else{
            MainMenuActivity.sys.FileNameRawSet("Temp.raw");
        }
        final String txtStr = rtnString;

        // All view work happens on the UI thread. The branches are tried in order, and only the
        // first match runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (txtStr.contains(getResources().getString(R.string.connected))) {
                    cpp2OnConnected(txtStr);
                } else if (txtStr.equals("Valid Scan") || txtStr.equals("Processing")) {
                    cpp2OnProcessing(txtStr);
                } else if (txtStr.equals("Invalid Scan")) {
                    cpp2OnInvalidScan(txtStr);
                } else if (txtStr.contains("Invalid Scan. Too quick!")) {
                    cpp2OnTooQuick(txtStr);
                } else if (txtStr.contains("Invalid Scan. Error undetermined!")) {
                    cpp2OnUnknownErr(txtStr);
                } else if (txtStr.contains("Lost connection")) {
                    cpp2OnLostConnection(txtStr);
                } else if (txtStr.contains("ButtonPress")) {
                    cpp2OnButtonPress(txtStr);
                } else if (txtStr.equals(invalidHeader) || txtStr.equals("Results")) {
                    cpp2OnInvalidResults(txtStr);
                } else if (txtStr.contains(resultsHeader)) {
                    cpp2OnResults(txtStr);
                } else {
                    // Any other text is treated as a possible received-file message. cpp2OnDefault
                    // ignores it unless it holds the "ImageReceived=" header.
                    cpp2OnDefault(txtStr);
                }
            }
        });
    }

    private void cpp2OnConnected(String txtStr) {
        // Runs networkReconnected, refreshes the network name and brings back the decision panel.
        networkReconnected();
        wifiStatus.setText(Constants.getWifiName(getApplicationContext()));
        showDecision(true);

    }

    private void cpp2OnProcessing(String txtStr) {

        // Shows the status list first. Then the 3D view is blanked and the progress indicator
        // stays until a render reports "SIZE:".
        listFrag.setStatus("Processing & Transferring data");
        ShowStatusFragment();
        objImageFrag.loadBlankPage();
        listFrag.ShowProgress();
    }

    private void cpp2OnInvalidScan(String txtStr) {
        // Two toasts are queued and shown one after the other. Then the decision panel returns and
        // the start-command flag is set for the next scan.
        Toast.makeText(getApplicationContext(), "ERROR: Invalid Scan", Toast.LENGTH_LONG).show();
        listFrag.setStatus("Invalid Scan, Please rescan!");
        Toast.makeText(getApplicationContext(), "Invalid Scan, Please rescan", Toast.LENGTH_LONG).show();
        ShowStatusFragment();
        sendStartHandshakeCommand();
        showDecision(true);
        Constants.setSendStartCommand(true);

    }

    private void cpp2OnTooQuick(String txtStr) {
        // Changes only the decision panel and the start-command flag, with no status text and no
        // toast; cpp2OnUnknownErr does the same.
        showDecision(true);
        Constants.setSendStartCommand(true);

    }

    private void cpp2OnUnknownErr(String txtStr) {
        showDecision(true);
        Constants.setSendStartCommand(true);

    }

    private void cpp2OnLostConnection(String txtStr) {
        // Starts the reconnect timer: the first check comes after 10 ms, then one every 5000 ms
        // until MyTimerTask finds the channel connected.
        wifiStatus.setText("Lost Connection");
        Toast.makeText(getApplicationContext(), "Attempting to reconnect", Toast.LENGTH_LONG).show();
        startTimer(false,10,5000);
        Constants.setSendStartCommand(true);
    }

    private void cpp2OnButtonPress(String txtStr) {
        // Redo tyre function, redo remaining, or just skip next btn
        Log.d("LiveScanActivity","Power Button Pressed");
        Log.d("RedoScan", String.valueOf(redo));
        // A registration means a full vehicle scan with decisions. Without one, the press just
        // moves a quick scan on.
        if (regNumStr!=null) {
            FrameLayout decisions = findViewById(R.id.container4);
            boolean decisionOn = decisions.isShown();
            // The press acts only while the decision panel in container4 is visible.
            if (decisionOn) {
                // Redo after an invalid result: powerButton gets its third flag true, the results
                // and the panel are hidden, and redo is cleared.
                if (redo) {
                    liveScanDecisionFragment.powerButton(false, this, true);
                    showResults(false);
                    showDecision(false);
                    redo = false;
                    scanImg.setVisibility(View.INVISIBLE);
                } else if (rescan){
                    liveScanDecisionFragment.powerButton(true, this, false);
                    showDecision(false);
                    scanImg.setVisibility(View.INVISIBLE);
                    rescan = false;
                } else {
                    // Normal case: the panel stays, and powerButton gets both flags false.
                    liveScanDecisionFragment.powerButton(false, this, false);
                }
            }
        } else {
            // Quick scan: a new QuickScanDecisionFragment instance is asked for the next scan, and
            // the results and the panel are hidden.
            QuickScanDecisionFragment quickFrag = new QuickScanDecisionFragment();
            quickFrag.nextScan();
            showResults(false);
            showDecision(false);
            scanImg.setVisibility(View.INVISIBLE);
        }

    }


    private void cpp2OnInvalidResults(String txtStr) {
        // Four "0.0" values, which setResultsValues shows as N/A. They are cloned so that
        // currentResultsValues does not share the array the next invalid result refills.
        errorVals[0] = "0.0"; errorVals[1] = "0.0"; errorVals[2] = "0.0"; errorVals[3] = "0.0";
        setResultsValues(errorVals);
        currentResultsValues = errorVals.clone(); // the tyre is saved as read, not as the one before
        // A new LiveScanDecisionFragment instance, not the field, receives "N/A" for the matching
        // wheel. An unknown name falls back to front right.
        LiveScanDecisionFragment liveScanDecisionFragment = new LiveScanDecisionFragment();
        if(currentTyreLoc!=null) {
            switch (currentTyreLoc) {
                case "FrontLeft":case "Front Left": liveScanDecisionFragment.setFlDepths("N/A");
                    break;
                case "FrontRight":case "Front Right": liveScanDecisionFragment.setFrDepths("N/A");
                    break;
                case "RearLeft":case "Rear Left": liveScanDecisionFragment.setRlDepths("N/A");
                    break;
                case "RearRight":case "Rear Right": liveScanDecisionFragment.setRrDepths("N/A");
                    break;
                default: liveScanDecisionFragment.setFrDepths("N/A");
            }
            // Set only when a tyre is known, so that the next button press redoes that tyre.
            redo = true;
        }
    }

    /**
     * Strips the "Results=" header: "Results=5.2,4.8,4.9,5.1" leaves "5.2,4.8,4.9,5.1". A value
     * list holding a value of 99.0 (the scanner's error value) or 0.0 is handled as an invalid
     * result; only other lists are logged, shown and stored.
     */
    private void cpp2OnResults(String txtStr) {
        // Value is in mm

        String valuesStr = txtStr.substring(resultsHeader.length());
        // Tokens are compared as exact strings, so "99.0" and "0.0" match but "0" or "0.00" do
        // not.
        List<String> values = Arrays.asList(valuesStr.split(","));

        if (values.contains("99.0") || values.contains("0.0")) {
            cpp2OnInvalidResults(txtStr);
        } else {
            TextView currentTyreText = findViewById(R.id.livescan_tyrechoose_titletyrelocation);
            // Each valid result is appended as a new line such as REG,1,5.2,4.8,4.9,5.1, with a
            // trailing comma. Front left, read from currentTyreLoc, gives 0; rear left and rear
            // right, read from the title text, give 1 and 2; anything else gives 3.
            if (currentTyreText!=null && currentTyreLoc!=null) {
                if (Objects.equals(currentTyreLoc, "FrontLeft")) {
                    generateTxtFileOnSD("\n" + regNumStr + "," + "0" + "," + valuesStr + ",");
                } else if (Objects.equals(currentTyreText.getText().toString(), "Rear Left")) {
                    generateTxtFileOnSD("\n" + regNumStr + "," + "1" + "," + valuesStr + ",");
                } else if (Objects.equals(currentTyreText.getText().toString(), "Rear Right")) {
                    generateTxtFileOnSD("\n" + regNumStr + "," + "2" + "," + valuesStr + ",");
                } else {
                    generateTxtFileOnSD("\n" + regNumStr + "," + "3" + "," + valuesStr + ",");
                }
            } else {
                // Without a title view or a tyre, the line is QuickScan followed by the values.
                generateTxtFileOnSD("\n" + "QuickScan" + "," + valuesStr + ",");
            }

            // The mm strings are kept for the display, the wear check and ChangeTyreLoc.
            currentResultsValues = valuesStr.split(",");
            // Reversing scans for left hand side
            if (currentTyreLoc!=null && (currentTyreLoc.equals("Front Left") || currentTyreLoc.equals("Rear Left"))){
                Primitives.reverseArray(currentResultsValues);
                Log.d("LiveScanReverse", Arrays.toString(currentResultsValues));
            }

            // Wear is judged on the millimetre values, which stay in the data; setResultsValues
            // converts them for display.
            if(!mmKey()) {
                try{
                    Log.d("COMPARISONVALS", Arrays.toString(currentResultsValues));
                    setWearIndicator(currentResultsValues);
                } catch (NumberFormatException e) {
                    Log.e("EXCEPTION", e.toString());
                }
            }
            Log.d("LiveScanActivity", Arrays.toString(currentResultsValues));
            setResultsValues(currentResultsValues); // sets the value buttons
            // A new LiveScanDecisionFragment instance, not the field, receives the depth text for
            // the wheel below.
            LiveScanDecisionFragment liveScanDecisionFragment = new LiveScanDecisionFragment();
            String rData;
            // Commas become seven spaces, so "5.2,4.8" reads "5.2       4.8".
            if(!mmKey()) {
                //SET FRAGMENT TEXT BOX TO INCHES
                rData = (txtStr.substring(resultsHeader.length()).replaceAll(",", "       "));
            }
            else {
                //SET FRAGMENT TEXT BOX TO MM
                rData = (txtStr.substring(resultsHeader.length()).replaceAll(",", "       "));
            }

            Log.d("LiveScanActivity", "Current Tyre Location: " + currentTyreLoc);
            // Each wheel case rebuilds rData from currentResultsValues. The earlier rData is only
            // logged and used in the default case.
            if(currentTyreLoc!=null) {
                switch (currentTyreLoc) {
                    case "FrontLeft":
                    case "Front Left":
                        Log.d("LiveScan", "ResultVals " + rData);
                        // For left wheels the values pass through Primitives.reverseArray again
                        // before they are joined.
                        currentResultsValues = Primitives.reverseArray(currentResultsValues); // setting result values to a reversed array
                        // Arrays.toString gives "[5.1, 4.9]". Stripping the brackets and replacing
                        // the commas leaves "5.1        4.9", with eight spaces, because the
                        // existing space stays.
                        rData = Arrays.toString(currentResultsValues).replace("[","").replace("]","");
                        if(!mmKey()){
                            rData = (rData.replaceAll(",", "       ")); //SET FRAGMENT TEXT BOX TO INCHES
                        } else{
                            rData = (rData.replaceAll(",", "       ")); //SET FRAGMENT TEXT BOX TO MM
                        }
                        Log.d("LiveScan", "ResultVals to string" + rData);
                        liveScanDecisionFragment.setFlDepths(rData);
                        break;
                    case "FrontRight":
                    case "Front Right":
                        Log.d("FRValues", rData);
                        rData = Arrays.toString(currentResultsValues).replace("[","").replace("]","");
                        if(!mmKey()){
                            rData = (rData.replaceAll(",", "       ")); //SET FRAGMENT TEXT BOX TO INCHES
                        } else{
                            rData = (rData.replaceAll(",", "       ")); //SET FRAGMENT TEXT BOX TO MM
                        }
                        liveScanDecisionFragment.setFrDepths(rData);
                        Log.d("LiveScanActivity", "Front Right Results = " + rData);
                        break;
                    case "RearLeft":
                    case "Rear Left":
                        Log.d("LiveScan", "ResultVals " + rData);
                        currentResultsValues = Primitives.reverseArray(currentResultsValues); // setting result values to a reversed array
                        rData = Arrays.toString(currentResultsValues).replace("[","").replace("]","");
                        if(!mmKey()){
                            rData = (rData.replaceAll(",", "       ")); //SET FRAGMENT TEXT BOX TO INCHES
                        } else{
                            rData = (rData.replaceAll(",", "       ")); //SET FRAGMENT TEXT BOX TO MM
                        }
                        Log.d("LiveScan", "ResultVals to string" + rData);
                        liveScanDecisionFragment.setRlDepths(rData);
                        break;
                    case "RearRight":
                    case "Rear Right":
                        Log.d("RRValues", rData);
                        Log.d("RRCurrentResultValues", Arrays.toString(currentResultsValues));
                        rData = Arrays.toString(currentResultsValues).replace("[","").replace("]","");
                        if(!mmKey()){
                            rData = (rData.replaceAll(",", "       ")); //SET FRAGMENT TEXT BOX TO INCHES
                        } else{
                            rData = (rData.replaceAll(",", "       ")); //SET FRAGMENT TEXT BOX TO MM
                        }
                        liveScanDecisionFragment.setRrDepths(rData);
                        Log.d("LiveScanActivity", "Rear Right Results = " + rData);
                        break;
                    // A name that is not a wheel sends the header-stripped text to the front-right
                    // slot.
                    default:
                        liveScanDecisionFragment.setFrDepths(rData);
                }
            }
        }
    }

    private void cpp2OnDefault(String txtStr) {
        // Received data is an image filepath
        final int headerLen = recvImgHeader.length();
        Log.d("LiveScanActivity header", recvImgHeader);

        // The result is -1 when the header is absent, and the message is then ignored.
        int _pos = txtStr.lastIndexOf(recvImgHeader);
        Log.d("LiveScanActivity", "header Last index" + Integer.toString(_pos));

        if (_pos > -1) {

            // A received file sets the shared status title to Connected.
            MainMenuActivity.sys.statusTitleString = "Connected";

            // The path is everything after the first headerLen characters, so
            // "ImageReceived=/d/FrontLeft.raw" gives "/d/FrontLeft.raw".
            currentReceivecImgPath = txtStr.substring(headerLen);
            try {
                Log.d("LiveScanActivity", "Trying to show result");


                showResults(true);

                Log.d("LiveScanActivity header", currentReceivecImgPath);

                // A path with neither .sv nor .obj is converted if it contains .raw and is
                // otherwise shown in the image fragment. .sv and .obj paths go to the later
                // branches.
                if (!currentReceivecImgPath.contains(".sv") && !currentReceivecImgPath.contains(".obj")) {
                    if(currentReceivecImgPath.contains(".raw")) {


                        Log.d("LiveScanActivity", "Contains .raw");
                        Log.d("LiveScanActivity", currentReceivecImgPath);
                        String objPath;
                        if(currentTyreLoc!=null) {
                            currentTyreLoc = currentTyreLoc.replaceAll(" ", "");
                            // Only "<tyre>.raw" is replaced, matching the name set by
                            // FileNameRawSet, so "/d/FrontLeft.raw" gives "/d/FrontLeft.obj". With
                            // no tyre, every ".raw" is replaced.
                            objPath = currentReceivecImgPath.replace(currentTyreLoc+".raw", currentTyreLoc+".obj");
                            Log.d("LiveScanActivity", "TyreLoc not null"+objPath);
                        } else {
                            objPath = currentReceivecImgPath.replace(".raw", ".obj");
                            Log.d("LiveScanActivity", "TyreLoc null"+objPath);
                        }
                        Log.d("LiveScanActivity", "Attempting to convert to obj file");
                        // The thresholds are passed as hundredths of a mm and cast to int, which
                        // truncates. The summer defaults 3.0 and 1.6 give 300 and 160.
                        if (currentTyreLoc!=null && summerWinter == 0) { // summer
                            Log.d("LiveScan", currentTyreLoc);
                            Log.d("LiveScan", "ConvertToObjFileFromRaw, summer thresholds are " + summerMax + ", " + summerMin);
                            Log.d("LiveScan", "ConvertToObjFileFromRaw, winter thresholds are " + winterMax + ", " + winterMin);
                            Log.d("LiveScan", "ConvertToObjFileFromRaw, summerWinter is " + summerWinter);
                            if (currentTyreLoc.equals("FrontRight")||currentTyreLoc.equals("RearRight")) {
                                // The last argument is 1 for right wheels and 0 for left wheels
                                // and unknown names.
                                MainMenuActivity.sys.ConvertToObjFileFromRaw(currentReceivecImgPath, objPath, (int)(summerMax*100), (int) (summerMin*100), 1);
                            } else {
                                if (currentTyreLoc.equals("FrontLeft")||currentTyreLoc.equals("RearLeft")){
                                    MainMenuActivity.sys.ConvertToObjFileFromRaw(currentReceivecImgPath, objPath, (int)(summerMax*100), (int) (summerMin*100), 0);
                                } else{
                                    MainMenuActivity.sys.ConvertToObjFileFromRaw(currentReceivecImgPath, objPath, (int)(summerMax*100), (int) (summerMin*100), 0);
                                }
                            }
                        } else if (currentTyreLoc!=null && summerWinter == 1) { //winter
                            Log.d("LiveScan", currentTyreLoc);
                            if (currentTyreLoc.equals("FrontRight")||currentTyreLoc.equals("RearRight")){
                                MainMenuActivity.sys.ConvertToObjFileFromRaw(currentReceivecImgPath, objPath, (int)(winterMax*100), (int) (winterMin*100), 1);
                            } else {
                                if (currentTyreLoc.equals("FrontLeft")||currentTyreLoc.equals("RearLeft")){
                                    MainMenuActivity.sys.ConvertToObjFileFromRaw(currentReceivecImgPath, objPath, (int)(winterMax*100), (int) (winterMin*100), 0); // unreversed image if a left tyre is selected
                                } else{
                                    MainMenuActivity.sys.ConvertToObjFileFromRaw(currentReceivecImgPath, objPath, (int)(winterMax*100), (int) (winterMin*100), 0);
                                }
                            }

                        }
                        else {
                            // With no tyre, or a summerWinter other than 0 or 1, the summer limits
                            // are used with 1.
                            MainMenuActivity.sys.ConvertToObjFileFromRaw(currentReceivecImgPath, objPath, (int)(summerMax*100), (int) (summerMin*100),1); // default (without tyre loc selected) reverses image
                        }

                        // Loaded after the conversion call, from the obj path computed above.
                        objImageFrag.loadObjFile(objPath);

                        // Replaces the UI client of the static XWalkView so that its console
                        // output reports when the page has rendered.
                        XWalkViewFragment.xWalkWebView.setUIClient(new XWalkUIClient(XWalkViewFragment.xWalkWebView) {

                            @Override
                   public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType type) {
                                // A console line containing "SIZE:" counts as render done: the
                                // bitmap view replaces the fragments, progress hides and the
                                // decision panel returns.
                                if (message.contains("SIZE:")) {
                                    ShowImgViewFragment();
                                    listFrag.HideProgress();
                                    Log.d("Console output", "ShowObjImageFragment()");
                                    Log.d("Console output", "Render done");
                                    Log.d("Console output", "HideProgress()");
                                    try {
                                        // Pauses the callback thread for 200 ms before the stored
                                        // scan bitmap is read. An interrupt is ignored.
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {

                                    }
                                    // Picks the stored bitmap for the wheel. A null or unknown
                                    // tyre leaves the image as it is.
                                    if (getCurrentTyreLoc() != null) {
                                        switch (getCurrentTyreLoc()) {
                                            case "FrontLeft":
                                                scanImg.setImageBitmap(Bitmaps.getFlScan());
                                                break;
                                            case "FrontRight":
                                                scanImg.setImageBitmap(Bitmaps.getFrScan());
                                                break;
                                            case "RearLeft":
                                                scanImg.setImageBitmap(Bitmaps.getRlScan());
                                                break;
                                            case "RearRight":
                                                scanImg.setImageBitmap(Bitmaps.getRrScan());
                                                break;
                                        }
                                    }
                                    // A finished render clears redo, so the next button press
                                    // takes the rescan branch or the normal branch.
                                    redo = false;
                                    showDecision(true);
                                    Constants.setSendStartCommand(true);
                                }
                                if (message.equals("readme")) {

                                }
                                return super.onConsoleMessage(view, message, lineNumber, sourceId, type);
                            }
                        });
                        // From here on the stored path is the .obj one, and it is also passed to
                        // ChangeTyreLoc below.
                        currentReceivecImgPath = objPath;
                    } else{
                        // Paths without .raw, .sv or .obj are shown by the image fragment.
                        ShowImageFragment();
                        Log.d("LiveScan","Showing image fragment");
                    }
                } else if (currentReceivecImgPath.contains(".sv")) {
                    // The .sv path is swapped for its .obj name, so "scan.sv" becomes "scan.obj".
                    String objPath = currentReceivecImgPath.replace(".sv", ".obj");
                    displayObj(objPath);
                    currentReceivecImgPath = objPath;
                } else if (currentReceivecImgPath.contains(".obj")) {
                    displayObj(currentReceivecImgPath);
                }

                ChangeTyreLoc(currentReceivecImgPath, currentResultsValues, 0);

                Log.d("DATABASE", currentReceivecImgPath);

            } catch (Exception e) {
                Log.d("LiveScanActivity", "Crash");
                Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_LONG).show();
                Log.d("LiveScanException",e.toString() + " error");
            }
        }
    }

    @Override
    public void renderComplete() {
        Log.d("LiveScan", "Render Complete");
        // Called by XWalkViewFragment. With no tyre set nothing changes; otherwise the scan image
        // shows that wheel's stored bitmap.
        if (getCurrentTyreLoc() == null) {
            return;
        }
        switch (getCurrentTyreLoc()) {
            case "FrontLeft":
                Log.d("LiveScan", "Setting Front left Tyre");
                scanImg.setImageBitmap(Bitmaps.getFlScan());
                break;
            case "FrontRight":
                scanImg.setImageBitmap(Bitmaps.getFrScan());
                break;
            case "RearLeft":
                scanImg.setImageBitmap(Bitmaps.getRlScan());
                break;
            case "RearRight":
                scanImg.setImageBitmap(Bitmaps.getRrScan());
                break;
        }
    }

    private void sendStartHandshakeCommand() {

    }


    public void showDecision(boolean show) {
        // container4 holds the decision panel, and container5 and container6 hold the scan
        // results. true shows the panel on a plain colour background; false shows the results over
        // a car picture for the current wheel.
        FrameLayout decisions = findViewById(R.id.container4);
        FrameLayout scanResults = findViewById(R.id.container5);
        FrameLayout results = findViewById(R.id.container6);
        LinearLayout background = findViewById(R.id.container);
        if (show) {
            decisions.setVisibility(View.VISIBLE);
            scanResults.setVisibility(View.GONE);
            // INVISIBLE keeps container6's space in the layout, unlike GONE.
            results.setVisibility(View.INVISIBLE);
            background.setBackgroundResource(R.color.colorPrimary);
        } else {
            decisions.setVisibility(View.GONE);
            scanResults.setVisibility(View.VISIBLE);
            results.setVisibility(View.VISIBLE);
            Log.d("LiveScan", "ShowDecision "+getCurrentTyreLoc());
            if (Objects.equals(getCurrentTyreLoc(), "FrontRight")) {
                background.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_front_right));
            } else if (Objects.equals(getCurrentTyreLoc(), "FrontLeft")) {
                background.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_front_left));
            } else if (Objects.equals(getCurrentTyreLoc(), "RearRight")) {
                background.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_rear_right));
            } else if (Objects.equals(getCurrentTyreLoc(), "RearLeft")) {
                background.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_rear_left));
            } else {
                // No tyre, or an unknown name, falls back to the front-left picture.
                background.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_front_left));
            }
        }
    }

    /**
     * Runs on the Timer's thread. When IsChannelConnected returns 0 it restarts the channel, using
     * the stored ipKey and port "5000" in network mode (ip is null if never stored), otherwise the
     * SoftwareSettings address and port. The timer is cancelled only when it then returns 1.
     */
    private class MyTimerTask extends TimerTask {
        public void run() {
            int connected = MainMenuActivity.sys.IsChannelConnected();
            if (connected==0) {
                if (NetworkModeDetails.isNetworkModeOn()) {
                    SharedPreferences ipPreferences = getApplicationContext().getSharedPreferences("ipPreferences", Context.MODE_PRIVATE);
                    String ip = ipPreferences.getString("ipKey", null);
                    MainMenuActivity.sys.StartCommunicationChannel(ip, "5000");
                } else {
                    MainMenuActivity.sys.StartCommunicationChannel(SoftwareSettings.deviceIpAddress,SoftwareSettings.portNum);
                    Log.d("Connection", SoftwareSettings.deviceIpAddress + SoftwareSettings.portNum);
                    if (MainMenuActivity.sys.statusTitleString != null) {
                        Log.d("Connection Status:",MainMenuActivity.sys.statusTitleString);
                    }
                }
            }
            // Checked again after any restart, so a connection made during this run cancels the
            // timer at once rather than at the next period.
            connected = MainMenuActivity.sys.IsChannelConnected();
            if (connected == 1) {
                timer.cancel();
            }
        }
    }

    protected void networkReconnected() {

    }

    private void startTimer(boolean runOnce, int delay, int period) {
        // Stop old timer
        if (timer != null) {
            // Only one reconnect timer runs at a time. The old one is cancelled, and because a
            // cancelled Timer cannot be scheduled again, a new one is made.
            timer.cancel();
        }

        timer = new Timer();
        // Without runOnce the task repeats with a fixed delay of period ms after the first delay:
        // for example after 10 ms, then every 5000 ms.
        TimerTask hourlyTask = new MyTimerTask();

        // schedule task
        if (runOnce)
            timer.schedule(hourlyTask, delay);
        else
            timer.schedule(hourlyTask, delay, period);
    }

    /**
     * Description: appends the given text to tread_depths.txt on external storage
     *
     * @param message text to append
     */
    private void generateTxtFileOnSD(String message) {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "Notes");
            if (!root.exists()) {
                root.mkdirs();
            }
            // The file is written at the root of external storage. The writer appends, so each
            // call adds its text after what is already there.
            File gpxfile = new File(Environment.getExternalStorageDirectory(), "tread_depths" + ".txt");
            FileWriter writer = new FileWriter(gpxfile, true);
            writer.write(message);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            // On failure, for example without storage permission, the text is lost and only a
            // stack trace is printed.
            e.printStackTrace();
        }
    }

    private void displayObj(String filename) {
        TextView currentTyreText = findViewById(R.id.livescan_tyrechoose_titletyrelocation);
        if (currentTyreText!=null && !Objects.equals(currentTyreText.getText().toString(), "Front Left")){
            Objects.equals(currentTyreText.getText().toString(),"Rear Left");
        }
    }

    public String getTyreString(LiveScanTyreLocationFragment.TyreLocation location) {
        // An unknown location returns the empty string.
        String tyreString = "";
        switch (location) {
            case FrontLeft:
                tyreString = "Please,\n Scan Front Left Tyre";
                break;
            case FrontRight:
                tyreString = "Please,\n Scan Front Right Tyre";
                break;
            case RearLeft:
                tyreString = "Please,\n Scan Rear Left Tyre";
                break;
            case RearRight:
                tyreString = "Please,\n Scan Rear Right Tyre";
                break;
            default:
                break;
        }
        return tyreString;
    }


    /**
     * Splits start-up in two: doInBackground looks up the result views, and onPostExecute adds the
     * fragments, loads the thresholds, wires the season button and starts or resumes the scan.
     */
    public class LoadActivityAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
                    scanResults = findViewById(R.id.container2);
                    value_but = new TextView[maxResultValues];
                    value_but[0] = findViewById(R.id.livescan_scanresultss_result1);
                    value_but[1] = findViewById(R.id.livescan_scanresultss_result2);
                    value_but[2] = findViewById(R.id.livescan_scanresultss_result3);
                    value_but[3] = findViewById(R.id.livescan_scanresultss_result4);
                    value_but[4] = findViewById(R.id.livescan_scanresultss_result5);
                    value_but[5] = findViewById(R.id.livescan_scanresultss_result6);
                    wearIndicator= findViewById(R.id.wear_indicator_imgView);
                    seasonImageButton = findViewById(R.id.tyre_mode_imgView);
                    ConfirmDetailsFragment.nullValues();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // All three fragments are added to container1, then ShowStatusFragment hides the two
            // image fragments, so start-up shows the status list.
            AddObjImageFragment();
            AddImageFragment();
            AddStatusFragment();
            ShowStatusFragment();
            // Thresholds are loaded here, after the fragments are added. Result colouring and the
            // obj conversion read them later.
            loadThreasholdPreferences();
            showResults(false);
            // Removes the button's background and starts on the summer icon, matching
            // summerWinter's initial value of 0.
            seasonImageButton.setBackgroundResource(0);
            seasonImageButton.setImageDrawable(getDrawable(R.drawable.summer_gray));
            seasonImageButton.setOnClickListener(new View.OnClickListener() { // toggles between summer and winter thresholds
                @Override
                public void onClick(View v) {
                    // The fragment's season flag is the one that is tested. summerWinter follows
                    // it, so if that flag is still winter from earlier, the first tap switches to
                    // summer.
                    if (LiveScanDecisionFragment.isSummerSeason()) {
                        LiveScanDecisionFragment.setSummerSeason(false);
                        seasonImageButton.setImageDrawable(getDrawable(R.drawable.winter_gray));
                        summerWinter = 1;
                    } else {
                        LiveScanDecisionFragment.setSummerSeason(true);
                        seasonImageButton.setImageDrawable(getDrawable(R.drawable.summer_gray));
                        summerWinter = 0;
                    }
                }
            });
        Log.d("LiveScan","Thresholds = summer min: " + Double.toString(summerMin) + ", summer max: " + Double.toString(summerMax) + ", winter min:  " + Double.toString(winterMin) + ", winter max: " + Double.toString(winterMax));
        // A normal start sends the start command. A rescan shows the earlier bitmap for rescanLoc
        // instead, and any value outside 0 to 3 leaves the image unset.
        if (!rescan) {
            Constants.sendStartCommand();
        }
        if (rescan){
            ShowImgViewFragment();
            switch (rescanLoc) { //setting image view depending on tyre location, to show previous scan
                case 0: scanImg.setImageBitmap(Bitmaps.getFlScan());
                    break;
                case 1: scanImg.setImageBitmap(Bitmaps.getFrScan());
                    break;
                case 2: scanImg.setImageBitmap(Bitmaps.getRlScan());
                    break;
                case 3: scanImg.setImageBitmap(Bitmaps.getRrScan());
                    break;
            }
        }

        }
    }
    @Override
    public void addToDatabase(String notes, String tyreManufacturer, String speedRating, int season) {

    }

    @Override
    public void onCommunicationInteraction(String str) {
        // Device-channel messages enter the same dispatcher as the fragment strings.
        Log.d("Communication",str);
        callFromCPP2(str);
    }

}
