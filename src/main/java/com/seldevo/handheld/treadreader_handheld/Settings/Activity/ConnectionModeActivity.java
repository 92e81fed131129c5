/*
 * Shows the connection-mode choice screen, made of a two-item grid (direct, then network), a
 * checkbox to reuse the previous connection, a login link and an uploading label. Tapping an item
 * goes through startConnectionScreen, which opens SettingsWifiNetworkActivity with extras for
 * direct or network mode, previous-connection reuse and station mode. If the uploader reports
 * running uploads, a confirmation dialog comes first. Saved SSIDs, the checkbox state and a
 * first-launch flag all live in one preferences file, and loadPreferences must run before
 * connectionPrefernces is read. A Handler loop polls the uploader from onCreate and onResume until
 * onPause stops it.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.seldevo.handheld.treadreader_handheld.BuildConfig;
import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.CloudUploader.GraphQLCallback;
import com.seldevo.handheld.treadreader_handheld.Login.LoginActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Adapters.ConnectionGridViewAdapter;
import com.seldevo.handheld.treadreader_handheld.Settings.NetworkModeDetails;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.middlewaredemo.DeviceCommunication;

public class ConnectionModeActivity extends AppCompatActivity {
    /**
     * Key of an int flag that stays 0 until the first launch has dropped all result tables, then
     * holds 1.
     */
    public static final String firstLaunchPref =  "firstLaunch";
    /**
     * Name of the shared preferences file that holds the checkbox state, the first-launch flag and
     * the saved SSIDs and IPs; NetworkDiscoverActivity also writes the network IP here.
     */
    public static final String PREVIOUS_CONNECTION_PREFERENCES = "previousConnectionPreferences";
    public static final String directSSIDKey = "directSSIDKey";
    public static final String directIpKey = "directIpKey";
    public static final String networkSSIDKey = "networkSSIDKey";
    public static final String networkIpKey = "networkIpKey";
    public static final String networkPasswordKey = "networkPasswordKey";
    /**
     * Extra names put on every intent to SettingsWifiNetworkActivity: CONNECTION_EXTRAS carries
     * directConnection and STATION_MODE_EXTRAS carries stationMode.
     */
    public static final String CONNECTION_EXTRAS = "connectionMode";
    public static final String STATION_MODE_EXTRAS = "stationMode";
    private CheckBox previousConnectionChck;
    public static final String PREVIOUS_CONNECTION = "previousConnection";
    /**
     * Key under which the checkbox's ticked state is saved and restored in onCreate.
     */
    public static final String checkedBox = "checkedBox";
    private boolean isPreviousConnection;
    private GridView gridView;
    private TextView versionNoTxt;
    /**
     * Assigned by loadPreferences and null until it runs.
     */
    SharedPreferences connectionPrefernces;
    /**
     * Set true on the direct path and false on the network path before the intent is built; being
     * static, the value outlives this activity and is readable from other classes.
     */
    public static boolean directConnection;
    /**
     * Nothing in this class changes it, so every intent built here carries false for
     * STATION_MODE_EXTRAS.
     */
    private boolean stationMode= false;
    private static String versionName = BuildConfig.VERSION_NAME;
    private Handler handler;
    /**
     * Built once and reused, so removeCallbacks in stopUploadingCheckLoop matches the same
     * instance that was posted.
     */
    private Runnable uploadingCheckRunnable;
    private int firstLaunch = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_mode); //Sets XML layout for the activity

        // Opens the same file as connectionPrefernces; the checkbox listener below writes through
        // this handle.
        final SharedPreferences previousConnectionPreferences =  getApplicationContext().getSharedPreferences(PREVIOUS_CONNECTION_PREFERENCES, MODE_PRIVATE);

        // Order matters: the direct SSID goes first and the network SSID second, matching grid
        // positions 0 and 1; "N/A" stands in when nothing is saved.
        String[] previousConnectionSSIDS= new String[]{previousConnectionPreferences.getString(directSSIDKey,"N/A"),previousConnectionPreferences.getString(networkSSIDKey,"N/A")};
        loadPreferences();
        String[] connectionTxtArray = new String[] {getResources().getString(R.string.connection_mode_direct),getResources().getString(R.string.connection_mode_network)};
        String[] connectionTxtDescArray = new String[] {getResources().getString(R.string.connection_mode_direct_desc), getResources().getString(R.string.connection_mode_network_desc)};


        gridView = (GridView)findViewById(R.id.connection_mode_grid); //Grid view containing the connection mode options
        gridView.setAdapter(new ConnectionGridViewAdapter(this,connectionTxtArray,connectionTxtDescArray, previousConnectionSSIDS)); //Gets adapter for the grid view from ConnectionGridViewAdapter and adds it to the grid view
        versionNoTxt = (TextView) findViewById(R.id.version_no_txt); //Text View field for version number
        previousConnectionChck = (CheckBox) findViewById(R.id.chck_connect); //Check box to preserve previous connection

        if (versionNoTxt != null) {
            versionNoTxt.setText(versionName);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("ConnectionMode", Integer.toString(position));
            }
        });

        if(connectionPrefernces.getBoolean(checkedBox,false)){
            previousConnectionChck.setChecked(true);
        }else {
            previousConnectionChck.setChecked(false);
        }

        RelativeLayout loginWrapper = (RelativeLayout)findViewById(R.id.login_to_treadmanager_wrapper);
        loginWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConnectionModeActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        // whoami reports back through a callback, which refreshes the label once the uploader
        // answers; the direct call below fills it straight away from the uploader's current value.
        CloudUploader.get().whoami(new GraphQLCallback() {
            @Override
            public void call(JsonObject obj) {
                setLastLoggedInEmailLabel();
            }
        });

        setLastLoggedInEmailLabel();

        previousConnectionChck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new tick state so the next onCreate restores it.
                if(isChecked){
                    SharedPreferences.Editor editor = previousConnectionPreferences.edit();
                    editor.putBoolean(checkedBox,true);
                    editor.apply();
                }else {
                    SharedPreferences.Editor editor = previousConnectionPreferences.edit();
                    editor.putBoolean(checkedBox,false);
                    editor.apply();
                }

            }
        });

        // While the stored flag is 0, SqlResults drops every table and the flag is set to 1, so
        // later launches skip the drop until the preferences are cleared.
        firstLaunch = connectionPrefernces.getInt(firstLaunchPref,0);
        Log.d("TABLE",Integer.toString(connectionPrefernces.getInt(firstLaunchPref,0)));
        if(firstLaunch == 0){
            Log.d("TABLE", "DROPPING TABELES");
            final SqlResults sqlResults = new SqlResults(this);
            sqlResults.DropAllTables();
            firstLaunch = 1;
            SharedPreferences.Editor editor = connectionPrefernces.edit();
            editor.putInt(firstLaunchPref,firstLaunch);
            editor.apply();
        }

        //Handles what to do when a grid item is selected
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With uploads in progress the user must confirm before the mode screen opens;
                // otherwise it opens at once.
                if (CloudUploader.get().areUploadsRunning()) {
                    promptSwitchNetworks(position);
                    return;
                }
                startConnectionScreen(position);
            }
        });

        DeviceCommunication.VerifyStoragePermissions(this); //Asks the user for access to the device's storage

        // onResume starts the loop again, but startUploadingCheckLoop first removes any pending
        // post, so only one polling chain runs.
        startUploadingCheckLoop();
    }

    /**
     * An empty body means Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        //Disabled back button
    }

    //region Grid View On Click Listner

    private void promptSwitchNetworks(final int position) {
        // Yes continues to the mode screen with the same grid position; No only cancels the
        // dialog, leaving the mode unchanged.
        new AlertDialog.Builder(this)
                .setMessage("Scans are being uploaded to TreadManager; are you sure you wish to change network mode?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startConnectionScreen(position);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).create().show();
    }

    /**
     * Position 0 is direct mode; any other position is treated as network mode.
     */
    private void startConnectionScreen(int position) {
        if(position == 0){
            //direct wireless mode pressed
            startDirectModeConnectionScreen();

        }
        else
        {
            startNetworkModeConnectionScreen();
        }
    }

    /**
     * With the box ticked, a saved direct SSID is required; the "null" default marks none saved,
     * so the user sees "Connecting to: null" followed by "Cannot connect to null".
     * directConnection becomes true here even when the connection is refused.
     */
    private void startDirectModeConnectionScreen() {

        if(previousConnectionChck.isChecked()){
            Log.d("PREVIOUSCONNECTION",connectionPrefernces.getString(directSSIDKey,"null"));
            Toast.makeText(getApplicationContext(),("Connecting to: " + connectionPrefernces.getString(directSSIDKey,"null")),Toast.LENGTH_SHORT).show();
            directConnection = true;
            if(!connectionPrefernces.getString(directSSIDKey,"null").equals("null")) {
                Intent directIntent = new Intent(ConnectionModeActivity.this, SettingsWifiNetworkActivity.class); //Starts wifi connection settings window in direct mode
                directIntent.putExtra(PREVIOUS_CONNECTION,true);
                directIntent.putExtra(CONNECTION_EXTRAS, directConnection);
                directIntent.putExtra(STATION_MODE_EXTRAS,stationMode);
                startActivity(directIntent); //Shows the activity on screen
            }else{
                Toast.makeText(getApplicationContext(),"Cannot connect to null",Toast.LENGTH_SHORT).show();
            }
        }else{
            // Without the box ticked, the settings screen always opens, with PREVIOUS_CONNECTION
            // false.
            directConnection = true;
            Intent directIntent = new Intent(ConnectionModeActivity.this, SettingsWifiNetworkActivity.class); //Starts wifi connection settings window in direct mode
            directIntent.putExtra(PREVIOUS_CONNECTION,false);
            directIntent.putExtra(CONNECTION_EXTRAS, directConnection);
            directIntent.putExtra(STATION_MODE_EXTRAS,stationMode);
            startActivity(directIntent); //Shows the activity on screen
        }

    }

    /**
     * The network path checks networkSSIDKey, and it changes directConnection and turns
     * NetworkModeDetails network mode on only when it is actually about to start the settings
     * screen.
     */
    private void startNetworkModeConnectionScreen() {

        if(previousConnectionChck.isChecked()){
            if(!connectionPrefernces.getString(networkSSIDKey,"null").equals("null")){
                directConnection = false;
                Intent networkIntent = new Intent(ConnectionModeActivity.this, SettingsWifiNetworkActivity.class); //Starts wifi connection settings window in network mode
                networkIntent.putExtra(PREVIOUS_CONNECTION,true);
                networkIntent.putExtra(CONNECTION_EXTRAS, directConnection);
                networkIntent.putExtra(STATION_MODE_EXTRAS,stationMode);
                NetworkModeDetails.setNetworkModeOn(true);
                startActivity(networkIntent);
            }else{
                Toast.makeText(getApplicationContext(),"Cannot connect to null",Toast.LENGTH_SHORT).show();
            }
        }else {
            directConnection = false;
            Intent networkIntent = new Intent(ConnectionModeActivity.this, SettingsWifiNetworkActivity.class); //Starts wifi connection settings window in network mode
            networkIntent.putExtra(PREVIOUS_CONNECTION,false);
            networkIntent.putExtra(CONNECTION_EXTRAS, directConnection);
            networkIntent.putExtra(STATION_MODE_EXTRAS,stationMode);
            NetworkModeDetails.setNetworkModeOn(true);
            startActivity(networkIntent);
        }

    }

    //endregion

    @Override
    public void onResume() {
        // Re-reads the email each time the screen returns to the front, for example after
        // LoginActivity.
        super.onResume();


        setLastLoggedInEmailLabel();
        startUploadingCheckLoop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling so the runnable is not reposted while the activity is paused.
        stopUploadingCheckLoop();
    }

    /**
     * Exactly one label ends up visible: the email when haveLastLoggedInEmail is true, the default
     * text otherwise. The email text is set in both cases.
     */
    private void setLastLoggedInEmailLabel() {
        TextView backupText = (TextView)findViewById(R.id.login_to_treadmanager_wrapper_label_default);
        TextView emailLabel = (TextView)findViewById(R.id.login_to_treadmanager_wrapper_label_email);
        String lastLoggedInEmail = CloudUploader.get().getLastLoggedInEmail();
        boolean haveLastLoggedInEmail = CloudUploader.get().haveLastLoggedInEmail();
        emailLabel.setText(lastLoggedInEmail);

        Log.d("LAST LOGGED IN EMAIL", String.format("What's the email? '%s'", lastLoggedInEmail));

        backupText.setVisibility(haveLastLoggedInEmail ? View.GONE : View.VISIBLE);
        emailLabel.setVisibility(haveLastLoggedInEmail ? View.VISIBLE : View.GONE);
    }

    //Makes the previous connection button visible or hidden
    public void addCheckListener(){
        // Shows the checkbox only when a direct SSID is saved; the null default means none is
        // saved. connectionPrefernces must already be loaded.
        previousConnectionChck = (CheckBox) findViewById(R.id.chck_connect);

        if(connectionPrefernces.getString(directSSIDKey,null) !=null) {
            previousConnectionChck.setVisibility(View.VISIBLE);
        }else {
            previousConnectionChck.setVisibility(View.GONE);
        }
    }


    public void loadPreferences(){

        // Opened in MODE_PRIVATE under PREVIOUS_CONNECTION_PREFERENCES, the same file that
        // onCreate and NetworkDiscoverActivity use.
        connectionPrefernces = getSharedPreferences(PREVIOUS_CONNECTION_PREFERENCES,MODE_PRIVATE);
        Log.d("DirectConPref",connectionPrefernces.getString(directSSIDKey,"N/A"));
    }

    // Polls the uploader and shows the uploading label while uploads run
    private void startUploadingCheckLoop() {
        // Clearing any pending run first means a second start cannot create a second chain of
        // posts.
        stopUploadingCheckLoop();

        // new Handler() binds to the looper of the calling thread, which is the main thread here,
        // so the runnable may touch views.
        if (handler == null) {
            this.handler = new Handler();
        }

        if (uploadingCheckRunnable == null) {
            uploadingCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean isUploading = CloudUploader.get().areUploadsRunning();

                    TextView label = (TextView)findViewById(R.id.is_uploading);
                    label.setVisibility(isUploading ? View.VISIBLE : View.GONE);

                    // The runnable reschedules itself, every 1000 ms while uploads run and every
                    // 3000 ms otherwise; only removeCallbacks ends the chain.
                    handler.postDelayed(this, isUploading ? 1000 : 3000);
                }
            };
        }

        // post runs the first check at once instead of after a delay.
        handler.post(uploadingCheckRunnable);
    }

    private void stopUploadingCheckLoop() {
        // Nothing can be pending before the first start, so there is nothing to remove.
        if (handler == null || uploadingCheckRunnable == null) {
            return;
        }
        handler.removeCallbacks(uploadingCheckRunnable);
    }
}
