/*
 * Builds the general settings screen and keeps each choice in the private GENERAL_PREFERENCES
 * shared-preferences file. onCreateView wires the widgets, opens the preferences, then restores
 * the controls from stored values. The listeners it installs write back on each change, either at
 * once or, for the location field, after a typing pause. Paired option cards (mm/inch, km/miles,
 * delete yes/no) show the active choice in blue and the other in gray. Five status labels report
 * whether a ping of the integrator upload endpoint succeeded, and one label is shown at a time.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seldevo.handheld.treadreader_handheld.BuildConfig;
import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.CloudUploader.GraphQLCallback;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.SVLogger.SVLogger;
import com.seldevo.handheld.treadreader_handheld.Utils.EditTextDebounce;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleDbHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class GeneralSettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Name of the preferences file; the constants below are the entry names stored inside it.
     */
    public static final String GENERAL_PREFERENCES = "generalPreferences";
    public static final String mmKey = "mmKey";
    public static final String kmKey = "kmKey";
    public static final String deleteKey = "deleteKey";
    public static final String countryKey = "countryKey";
    /**
     * The stored entry name is this literal string, so changing it would stop earlier saved values
     * from being found.
     */
    public static final String countryStringKey = "coutnryStringKey";
    public static final String loggingKey = "loggingKey";
    public static final String contiUploadUrlKey = "contiUploadUrlKey";
    public static final String previousBluetoothKey = "previousBluetoothKey";
    public static final String contiLocationKey = "contiLocationKey";
    public static final String stateKey = "stateKey";
    /**
     * Text colour of the active option in each pair; grayedOutColor marks the inactive one.
     */
    int primaryColor = Color.BLUE;
    int grayedOutColor = Color.GRAY;
    TextView mmTxt, inchTxt, kmTxt, milesTxt, yesTxt, noTxt, firmwareTv, appNoTv;
    CardView mmCard, inchCard, kmCard, milesCard, yesCard, noCard;
    CheckBox previousBluetoothChck;
    Spinner country;
    EditText contiUploadUrl, contiLocation;
    Spinner state;
    Button contiSetUploadUrlButton;
    SharedPreferences generalSettingsPreferences;
    //Integrator URL Status, testing views
    TextView statusOkay;
    TextView statusError;
    TextView statusUnknown;
    TextView statusChecking;
    TextView statusNotAllowed;
    /**
     * Values passed to setIntegratorStatus, each picking the one status label to show.
     */
    private static final int STATUS_OKAY = 0;
    private static final int STATUS_ERROR = 1;
    private static final int STATUS_UNKNOWN = 2;
    private static final int STATUS_CHECKING = 3;
    private static final int STATUS_NOT_ALLOWED = 4;

    /**
     * Static, so it is shared by all instances of this fragment. A ping started from one instance
     * blocks new tests from any instance until its callback clears the flag.
     */
    private static boolean isChecking;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_general, container, false);

        mmCard = (CardView) view.findViewById(R.id.cardView_mm);
        inchCard = (CardView) view.findViewById(R.id.cardView_inch);
        kmCard = (CardView) view.findViewById(R.id.cardView_km);
        milesCard = (CardView) view.findViewById(R.id.cardView_miles);
        yesCard = (CardView) view.findViewById(R.id.cardView_delete_yes);
        noCard = (CardView) view.findViewById(R.id.cardView_delete_no);
        country = (Spinner) view.findViewById(R.id.spinner_countrys); // Country list comes from R.array.country_array

        findIntegratorStatusTextViews(view);
        contiUploadUrl = (EditText) view.findViewById(R.id.conti_upload_endpoint_url);
        contiLocation = (EditText) view.findViewById(R.id.conti_location);
        contiSetUploadUrlButton = (Button) view.findViewById(R.id.conti_set_upload_endpoint_url_button);
        previousBluetoothChck = (CheckBox) view.findViewById(R.id.chck_bluetooth_connect);
        //Hide previous bluetooth toggle
        previousBluetoothChck.setVisibility(View.GONE);

        // The integrator inputs stay visible only when the build flag is exactly "1"; any other
        // value hides the whole wrapper.
        if(!BuildConfig.SHOW_CONTI_INPUTS.equals("1")) {
            RelativeLayout contiIntegratorWrapper = (RelativeLayout) view.findViewById(R.id.conti_test_integration_wrapper);
            contiIntegratorWrapper.setVisibility(View.GONE);
        }

        mmCard.setOnClickListener(this);
        inchCard.setOnClickListener(this);
        kmCard.setOnClickListener(this);
        milesCard.setOnClickListener(this);
        yesCard.setOnClickListener(this);
        noCard.setOnClickListener(this);

        // The callback fires 500 ms after typing stops. By then onCreateView has returned and
        // generalSettingsPreferences is assigned. An empty field stores null, which the restore
        // step below treats as "nothing saved".
        EditTextDebounce.create(contiLocation)
            .watch(new EditTextDebounce.DebounceCallback() {
                @Override
                public void onFinished(@NonNull String text) {
                    SharedPreferences.Editor editor = generalSettingsPreferences.edit();
                    String contiLocationText = contiLocation.getText().toString();
                    editor.putString(contiLocationKey, contiLocationText.equals("") ? null : contiLocationText);
                    editor.apply();
                }
            }, 500);

        mmTxt = (TextView) view.findViewById(R.id.textView_mm);
        inchTxt = (TextView) view.findViewById(R.id.textView_inch);
        kmTxt = (TextView) view.findViewById(R.id.textView_km);
        milesTxt = (TextView) view.findViewById(R.id.textView_miles);
        yesTxt = (TextView) view.findViewById(R.id.textView_yes);
        noTxt = (TextView) view.findViewById(R.id.textView_no);
        firmwareTv = (TextView) view.findViewById(R.id.textView_firmware_no);
        appNoTv = (TextView) view.findViewById(R.id.textView_app_no);

        Locale[] locale = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();

        // Initially gray out the integrator status
        setIntegratorStatus(STATUS_UNKNOWN);

        contiSetUploadUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty URL is stored as null. The value is saved before the test starts, and a
                // test already in progress makes testIntegratorURL return without pinging.
                SharedPreferences.Editor editor = generalSettingsPreferences.edit();
                String uploadUrl = contiUploadUrl.getText().toString();
                editor.putString(contiUploadUrlKey, (uploadUrl == null || uploadUrl.equals("")) ? null : uploadUrl);
                editor.apply();
                testIntegratorURL();
            }
        });

        // Writes the checkbox state straight through. The box is hidden, but the restore step
        // below still calls setChecked, which fires this listener and rewrites the same value.
        previousBluetoothChck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b){
                if(b){
                    SharedPreferences.Editor editor = generalSettingsPreferences.edit();
                    editor.putBoolean(previousBluetoothKey, true);
                    editor.apply();
                }else{
                    SharedPreferences.Editor editor = generalSettingsPreferences.edit();
                    editor.putBoolean(previousBluetoothKey, false);
                    editor.apply();
                }
            }
        });

        Button destroyDatabase = (Button)view.findViewById(R.id.destroy_database_button);
        // The database is only recreated after the user confirms; Cancel just closes the dialog.
        destroyDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Are you sure you wish to recreate the app database?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User clicked OK button
                                        destroyEverything();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // User cancelled the dialog
                                        dialog.cancel();
                                    }
                                });
                // Create the AlertDialog object and show it
                builder.create().show();
            }
        });
        try {
            // Shows the installed version name; if the package lookup fails, the label keeps its
            // layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            appNoTv.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }



        for (Locale loc1 : locale) {
            String country = loc1.getDisplayCountry();
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }

        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);

        ArrayAdapter countryAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.country_array));

        country.setAdapter(countryAdapter);
        // The two-argument setSelection lays the spinner out at once, which lets getSelectedView
        // below return the first item's view for styling.
        country.setSelection(0, true);

        // Colour of first item in spinner
        TextView currentTxt = (TextView) country.getSelectedView();
        currentTxt.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
        currentTxt.setTextSize(18);

        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The spinner rows use android.R.layout.simple_spinner_item, whose root is a
                // TextView, so the cast holds. Each newly selected row is restyled the same way as
                // the first.
                TextView currentTxt = (TextView) view;
                currentTxt.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                currentTxt.setTextSize(18);

                SharedPreferences.Editor editor = generalSettingsPreferences.edit();
                // The stored code is the position minus one. The top entry (position 0) is stored
                // as -1, and position 77 is stored as 76. The displayed name is stored alongside
                // it.
                editor.putInt(countryKey, (position - 1));
                editor.putString(countryStringKey, currentTxt.getText().toString());
                Log.d("CountryCode", currentTxt.getText().toString());
                Log.d("CountryCode", "Code - " + (Integer.toString(position - 1)));

                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Creates the object for the GENERAL_PREFERENCES file and sets to only accessible to the app
        generalSettingsPreferences = getActivity().getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE);

        // Must run after generalSettingsPreferences is assigned, because the method copies the
        // reference into a final local for its click listener.
        setupToggleLoggingButton(view);

        // With nothing stored the defaults are millimetres, miles and no deletion; each pair is
        // coloured to match.
        if (generalSettingsPreferences.getBoolean(mmKey, true)) {

            mmTxt.setTextColor(primaryColor);
            inchTxt.setTextColor(grayedOutColor);
        } else {
            mmTxt.setTextColor(grayedOutColor);
            inchTxt.setTextColor(primaryColor);
        }

        if (generalSettingsPreferences.getString(kmKey, "miles").equals("km")) {

            kmTxt.setTextColor(primaryColor);
            milesTxt.setTextColor(grayedOutColor);
        } else {
            kmTxt.setTextColor(grayedOutColor);
            milesTxt.setTextColor(primaryColor);
        }

        if (!generalSettingsPreferences.getBoolean(deleteKey, false)) {
            yesTxt.setTextColor(grayedOutColor);
            noTxt.setTextColor(primaryColor);
        } else {
            yesTxt.setTextColor(primaryColor);
            noTxt.setTextColor(grayedOutColor);
        }

        if(generalSettingsPreferences.getBoolean(previousBluetoothKey, false)){
            previousBluetoothChck.setChecked(true);
        }else{
            previousBluetoothChck.setChecked(false);
        }

        String contiUploadUrlStored = generalSettingsPreferences.getString(contiUploadUrlKey, null);
        if (contiUploadUrlStored != null) {
            contiUploadUrl.setText(contiUploadUrlStored);
        }

        String contiLocationStored = generalSettingsPreferences.getString(contiLocationKey, null);
        if (contiLocationStored != null) {
            contiLocation.setText(contiLocationStored);
        }

        // With no stored country the default code 76 selects position 77. Selecting it here fires
        // the listener, which saves that choice back.
        int storedCountry = generalSettingsPreferences.getInt(countryKey, 76);
        country.setSelection(storedCountry + 1); // Plus 1 to undo the minus 1 applied when the selection is stored

        return view;
    }

    private void setupToggleLoggingButton(View view) {
        final SharedPreferences preferences = generalSettingsPreferences;
        final Button toggleLoggingButton = (Button) view.findViewById(R.id.toggle_logging_button);
        // The label reflects the stored flag, which defaults to disabled.
        toggleLoggingButton.setText(generalSettingsPreferences.getBoolean(loggingKey, false) ? "Logging Enabled" : "Logging Disabled");

        toggleLoggingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                // Flips the stored value rather than any UI state. apply updates the in-memory
                // preferences at once, so SVLogger.setLoggingStatus afterwards can read the new
                // flag.
                boolean updatedValue = !preferences.getBoolean(loggingKey, false);
                editor.putBoolean(loggingKey, updatedValue);
                editor.apply();
                String newText = updatedValue ? "Logging Enabled" : "Logging Disabled";
                toggleLoggingButton.setText(newText);
                SVLogger.setLoggingStatus();
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Each card recolours its pair, then stores the choice: mmKey is a boolean, kmKey holds
        // "km" or "miles", and deleteKey is a boolean.
        switch (v.getId()) {

            case R.id.cardView_mm:

                mmTxt.setTextColor(primaryColor);
                inchTxt.setTextColor(grayedOutColor);

                SharedPreferences.Editor editor = generalSettingsPreferences.edit();
                editor.putBoolean(mmKey, true);

                editor.apply();
                break;
            case R.id.cardView_inch:

                mmTxt.setTextColor(grayedOutColor);
                inchTxt.setTextColor(primaryColor);

                generalSettingsPreferences.edit().putBoolean(mmKey, false).apply();
                break;
            case R.id.cardView_km:

                kmTxt.setTextColor(primaryColor);
                milesTxt.setTextColor(grayedOutColor);
                generalSettingsPreferences.edit().putString(kmKey, "km").apply();
                break;
            case R.id.cardView_miles:

                kmTxt.setTextColor(grayedOutColor);
                milesTxt.setTextColor(primaryColor);
                generalSettingsPreferences.edit().putString(kmKey, "miles").apply();
                break;
            case R.id.cardView_delete_yes:

                yesTxt.setTextColor(primaryColor);
                noTxt.setTextColor(grayedOutColor);
                generalSettingsPreferences.edit().putBoolean(deleteKey, true).apply();

                break;
            case R.id.cardView_delete_no:

                yesTxt.setTextColor(grayedOutColor);
                noTxt.setTextColor(primaryColor);
                generalSettingsPreferences.edit().putBoolean(deleteKey, false).apply();
                break;

        }
    }

    /**
     * The log line runs even when a test is already in progress and the call returns early.
     */
    private void testIntegratorURL() {
        Log.d("testIntegratorURL", "Starting whoami test now.");
        if (isChecking) {
            return;
        }
        isChecking = true;
        setIntegratorStatus(STATUS_CHECKING);
        CloudUploader.get().ping(new GraphQLCallback() {
            @Override public void call(JsonObject json) {
                // Any non-null JSON reply counts as success; a null reply shows the error label.
                // The flag is cleared only here, so a callback that never arrives leaves further
                // tests blocked.
                int status = (json != null) ? STATUS_OKAY : STATUS_ERROR;
                setIntegratorStatus(status);
                isChecking = false;
            }
        });
    }

    private void findIntegratorStatusTextViews(View view) {
        statusOkay = (TextView) view.findViewById(R.id.conti_upload_endpoint_status_label_okay);
        statusError = (TextView) view.findViewById(R.id.conti_upload_endpoint_status_label_error);
        statusUnknown = (TextView) view.findViewById(R.id.conti_upload_endpoint_status_label_unknown);
        statusChecking = (TextView) view.findViewById(R.id.conti_upload_endpoint_status_label_checking);
        statusNotAllowed = (TextView) view.findViewById(R.id.conti_upload_endpoint_status_label_not_allowed);
    }

    /**
     * Hides all five labels so that setIntegratorStatus can show exactly one.
     */
    private void resetIntegratorStatus() {
        statusOkay.setVisibility(View.GONE);
        statusError.setVisibility(View.GONE);
        statusUnknown.setVisibility(View.GONE);
        statusChecking.setVisibility(View.GONE);
        statusNotAllowed.setVisibility(View.GONE);
    }

    /**
     * A status value outside the five constants leaves every label hidden.
     */
    private void setIntegratorStatus(int status) {
        resetIntegratorStatus();
        switch (status) {
            case STATUS_OKAY:
                statusOkay.setVisibility(View.VISIBLE);
                break;
            case STATUS_ERROR:
                statusError.setVisibility(View.VISIBLE);
                break;
            case STATUS_UNKNOWN:
                statusUnknown.setVisibility(View.VISIBLE);
                break;
            case STATUS_CHECKING:
                statusChecking.setVisibility(View.VISIBLE);
                break;
            case STATUS_NOT_ALLOWED:
                statusNotAllowed.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Runs only from the confirmation dialog's OK button and delegates the work to
     * VehicleDbHandler.
     */
    private void destroyEverything(){
        VehicleDbHandler dbHandler = new VehicleDbHandler(getActivity());
        dbHandler.destroyEverything();
    }

}
