/*
 * Collects tyre size parts, manufacturer and DOT code from spinners and a text box, then writes
 * them into static fields on LiveScanTyreLocationFragment for the current tyre position. Choices
 * are kept in static fields of this class, so a later instance reopens with the spinners and DOT
 * code the user last picked. onCreateDialog builds the spinners, attaches listeners that copy each
 * pick into those statics, and restores the stored positions. OK builds a size string, stores it
 * for the current location, copies it into any location that has no values yet, and then notifies
 * the target fragment set before creation.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;

public class DialogTyreDetails extends DialogFragment
{
    /* The fragment that targets this dialog
        must implement this interface */
    public interface DialogTyreDetailsListener {
        /**
         * Called after every static field has been written, so the receiver reads complete data.
         */
        public void onDialogPositiveClick(DialogFragment dialog);
    }

    //Use this instance of the interface to deliver action events
    DialogTyreDetailsListener mDetailsListener;

    /**
     * These views exist only while the dialog does; values that must outlive it go into the static
     * fields below.
     */
    private Spinner widthSp, profileSp, diameterSp, speedRatingSp, manufacturerSp, loadIndexSp;
    EditText sizeEt, manufacturerEt, dotCodeEt, speedRatingEt;
    /**
     * Public and static, so it keeps the last manufacturer index across dialog instances and
     * starts at 0 until something is chosen.
     */
    public static int manufacturerPos;
    /**
     * Static, so each spinner's last chosen text stays available to the OK handler and to later
     * dialogs; any left unset stays null.
     */
    private static String manufacturer, width, profile, diameter,
            speedRating, loadIndex, dotCode;

    /**
     * Starting spinner indices used until the user picks a value; each listener overwrites its own
     * index, and the values survive between dialogs.
     */
    private static int widtPos = 10, profilePos = 10, diameterPos = 7,
            speedRatingPos = 8, loadIndexPos = 31;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A target fragment that does not implement the interface fails here, at creation, instead
        // of later in the OK handler.
        try
        {
            // Instantiate the DialogTyreDetailsListener so we can send events to the target fragment
            mDetailsListener = (DialogTyreDetailsListener) getTargetFragment();

        }

        catch (ClassCastException e)
        {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }



    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //**Create layout to use to enter the tyre details**
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tyre_details, null);
        builder.setView(dialogView);

        sizeEt = (EditText) dialogView.findViewById(R.id.tyre_size_et);
        manufacturerEt = (EditText) dialogView.findViewById(R.id.tyre_manufacturer_et);
        speedRatingEt = (EditText) dialogView.findViewById(R.id.speed_rating_et);
        dotCodeEt = (EditText) dialogView.findViewById(R.id.tyre_dot_code_et);

        widthSp = dialogView.findViewById(R.id.width_sp);
        profileSp = dialogView.findViewById(R.id.profile_sp);
        diameterSp = dialogView.findViewById(R.id.diameter_sp);
        speedRatingSp = dialogView.findViewById(R.id.speed_rating_sp);
        manufacturerSp = dialogView.findViewById(R.id.manufacturer_sp);
        loadIndexSp = dialogView.findViewById(R.id.load_index_sp);

        // Every spinner uses the same custom row layout with its own string array, so changing an
        // array changes the choices and the meaning of the stored index.
        ArrayAdapter<String> widthAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner,getResources().getStringArray(R.array.width_array));
        widthSp.setAdapter(widthAdapter);
        ArrayAdapter<String> profileAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner,getResources().getStringArray(R.array.profile_array));
        profileSp.setAdapter(profileAdapter);
        ArrayAdapter<String> diameterAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner,getResources().getStringArray(R.array.new_diameter_array));
        diameterSp.setAdapter(diameterAdapter);
        ArrayAdapter<String> speedRatingAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner,getResources().getStringArray(R.array.speedrating_array));
        speedRatingSp.setAdapter(speedRatingAdapter);
        ArrayAdapter<String> manufacturerAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner,getResources().getStringArray(R.array.manufacturer_array));
        manufacturerSp.setAdapter(manufacturerAdapter);
        ArrayAdapter<String> loadAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_spinner,getResources().getStringArray(R.array.load_index));
        loadIndexSp.setAdapter(loadAdapter);

        // Picking the placeholder entry clears manufacturer to an empty string but leaves
        // manufacturerPos alone, so the dialog reopens on the last real manufacturer.
        manufacturerSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected row is recoloured and resized here because the item view is only
                // available in this callback.
                TextView tvSpin = (TextView) view;
                tvSpin.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                tvSpin.setTextSize(18);
                if (!tvSpin.getText().toString().equals("Manufacturer")) // check what the selected value is
                {
                    manufacturer = tvSpin.getText().toString();
                    manufacturerPos = position;
                }
                else
                {
                    manufacturer = "";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                manufacturer = "";
            }
        });

        // Unlike the manufacturer listener, a placeholder pick leaves width and its index
        // untouched, so the previous real value is still used on OK.
        widthSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tvSpin = (TextView) view;
                tvSpin.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                tvSpin.setTextSize(18);
                if (!tvSpin.getText().toString().equals("Width")) // check what the selected value is
                {
                    width = tvSpin.getText().toString();
                    widtPos = position;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
                width = "";
            }
        });

        // Same pattern as width: only a non-placeholder pick updates profile and profilePos.
        profileSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tvSpin = (TextView) view;
                tvSpin.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                tvSpin.setTextSize(18);
                if (!tvSpin.getText().toString().equals("Profile")) // check what the selected value is
                {
                    profile = tvSpin.getText().toString();
                    profilePos = position;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
                profile = "";
            }
        });

        // Same pattern: only a real pick updates diameter and diameterPos.
        diameterSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tvSpin = (TextView) view;
                tvSpin.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                tvSpin.setTextSize(18);
                if (!tvSpin.getText().toString().equals("Diameter")) // check what the selected value is
                {
                    diameter = tvSpin.getText().toString();
                    diameterPos = position;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
                diameter = "";
            }
        });

        // Same pattern: only a real pick updates speedRating and speedRatingPos.
        speedRatingSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tvSpin = (TextView) view;
                tvSpin.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                tvSpin.setTextSize(18);
                if (!tvSpin.getText().toString().equals("Speed Rating")) // check what the selected value is
                {
                    speedRating = tvSpin.getText().toString();
                    speedRatingPos = position;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
                speedRating = "";
            }
        });
        // Same pattern: only a real pick updates loadIndex and loadIndexPos.
        loadIndexSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tvSpin = (TextView) view;
                tvSpin.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                tvSpin.setTextSize(18);
                if (!tvSpin.getText().toString().equals("Load Index")) // check what the selected value is
                {
                    loadIndex = tvSpin.getText().toString();
                    loadIndexPos = position;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
                loadIndex = "";
            }
        });

        // Restores the stored indices after the listeners are attached, so when the spinners
        // report these selections the listeners refill the value fields from the restored rows.
        manufacturerSp.setSelection(manufacturerPos);
        speedRatingSp.setSelection(speedRatingPos);
        widthSp.setSelection(widtPos);
        diameterSp.setSelection(diameterPos);
        profileSp.setSelection(profilePos);
        loadIndexSp.setSelection(loadIndexPos);

            Log.d("DialogTyreDetails", String.format("What is dot code? %s", dotCode));

        // Shows the DOT code from the last OK, or leaves the box empty while it is still null.
        dotCodeEt.setText(dotCode);

        builder.setTitle(AppApplication.getContext().getString(R.string.tyre_details));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                //when OK button is pressed, store the tyre details for the current tyre location
                Log.d("DialogTyreDetails", LiveScanActivity.getCurrentTyreLoc());

                // Joins the parts with no checks, for example width 205, profile 55, diameter 16,
                // speed V and load 91 give 205/55R16V91; a part never chosen is joined as the text
                // null.
                String speedRateStr = width + "/" + profile + "R" + diameter + speedRating + loadIndex;
                // These general fields are overwritten on every OK, whatever the current location
                // is.
                LiveScanTyreLocationFragment.tyreManufacturer = manufacturer;
                LiveScanTyreLocationFragment.tyreSize = speedRateStr;
                String dotCodeStr = dotCodeEt.getText().toString();
                // Saved statically so the next dialog opens with this DOT code.
                dotCode = dotCodeStr;

                // Spaced and unspaced names share one branch; with no default, any other location
                // updates only the general fields above.
                switch (LiveScanActivity.getCurrentTyreLoc()) {
                    case "FrontLeft":
                    case "Front Left":
                        LiveScanTyreLocationFragment.flSpeedRating = speedRateStr;
                        LiveScanTyreLocationFragment.flTyreManufacturer = manufacturer;
                        LiveScanTyreLocationFragment.flDotCode = dotCodeStr;
                        break;
                    case "FrontRight":
                    case "Front Right":
                        LiveScanTyreLocationFragment.frSpeedRating = speedRateStr;
                        LiveScanTyreLocationFragment.frTyreManufacturer= manufacturer;
                        LiveScanTyreLocationFragment.frDotCode = dotCodeStr;
                        break;
                    case "RearLeft":
                    case "Rear Left":
                        LiveScanTyreLocationFragment.rlSpeedRating = speedRateStr;
                        LiveScanTyreLocationFragment.rlTyreManufacturer = manufacturer;
                        LiveScanTyreLocationFragment.rlDotCode = dotCodeStr;
                        break;
                    case "RearRight":
                    case "Rear Right":
                        LiveScanTyreLocationFragment.rrSpeedRating = speedRateStr;
                        LiveScanTyreLocationFragment.rrTyreManufacturer = manufacturer;
                        LiveScanTyreLocationFragment.rrDotCode = dotCodeStr;
                        break;
                }

                // Any location with nothing stored yet receives the values just entered. On the
                // first OK, for example, all four tyres get the same size, manufacturer and DOT
                // code, while later entries overwrite only the current tyre's fields.
                if (LiveScanTyreLocationFragment.flTyreManufacturer == null)
                    LiveScanTyreLocationFragment.flTyreManufacturer = manufacturer;

                if (LiveScanTyreLocationFragment.flSpeedRating == null)
                    LiveScanTyreLocationFragment.flSpeedRating = speedRateStr;

                if(LiveScanTyreLocationFragment.flDotCode == null)
                    LiveScanTyreLocationFragment.flDotCode = dotCodeStr;

                if (LiveScanTyreLocationFragment.frTyreManufacturer == null)
                    LiveScanTyreLocationFragment.frTyreManufacturer = manufacturer;

                if (LiveScanTyreLocationFragment.frSpeedRating == null)
                    LiveScanTyreLocationFragment.frSpeedRating = speedRateStr;

                if(LiveScanTyreLocationFragment.frDotCode == null)
                    LiveScanTyreLocationFragment.frDotCode = dotCodeStr;

                if (LiveScanTyreLocationFragment.rlTyreManufacturer == null)
                    LiveScanTyreLocationFragment.rlTyreManufacturer = manufacturer;

                if (LiveScanTyreLocationFragment.rlSpeedRating == null)
                    LiveScanTyreLocationFragment.rlSpeedRating = speedRateStr;

                if(LiveScanTyreLocationFragment.rlDotCode == null)
                    LiveScanTyreLocationFragment.rlDotCode = dotCodeStr;

                if (LiveScanTyreLocationFragment.rrTyreManufacturer == null)
                    LiveScanTyreLocationFragment.rrTyreManufacturer = manufacturer;

                if (LiveScanTyreLocationFragment.rrSpeedRating == null)
                    LiveScanTyreLocationFragment.rrSpeedRating = speedRateStr;

                if(LiveScanTyreLocationFragment.rrDotCode == null)
                    LiveScanTyreLocationFragment.rrDotCode = dotCodeStr;

                // Called last, after every static field is set.
                mDetailsListener.onDialogPositiveClick(DialogTyreDetails.this);
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancel stores nothing to the location fields, but picks already made in the
                // spinners stay in the static fields and indices and show again next time.
                DialogTyreDetails.this.getDialog().cancel();
            }
        });


        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Builds a watcher that adds size separators as the user types into the given box, for example
     * 205 becomes 205/, 205/55 becomes 205/55R, and 205/55R16 becomes 205/55R16-.
     */
    private TextWatcher onTextChangedListener(final EditText editText) {
        return new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // setText below would fire this watcher again and recurse, so it is detached for
                // the edit and attached again at the end.
                editText.removeTextChangedListener(this);
                try
                {
                    String originalString = editable.toString();

                    // Each rule fires only at its exact length and only if that separator is not
                    // already present, so deleting back past a separator and retyping adds it
                    // once.
                    if(originalString.length() == 3 && !originalString.contains("/"))
                    {
                        originalString = addCharacter(originalString, '/');
                    }

                    if(originalString.length() == 6 && !originalString.contains("R"))
                    {
                        originalString = addCharacter(originalString, 'R');
                    }

                    if(originalString.length() == 9 && !originalString.contains("-"))
                    {
                        originalString = addCharacter(originalString, '-');
                    }

                    // Rewrites the box even when nothing was added, which moves the cursor and
                    // makes the next line necessary.
                    editText.setText(originalString);

                    //Fix the cursor location.
                    editText.setSelection(editText.getText().length());
                }

                catch (NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                }
                // Reattached outside the try so later edits are formatted too.
                editText.addTextChangedListener(this);
            }
        };
    }

    /**
     * Returns a new string with the character at pos swapped, for example 205/55 with pos 3 and a
     * dash gives 205-55; pos must be from 0 to length minus 1 or substring throws.
     */
    public static String replaceCharAt(String s, int pos, char c)
    {
        return s.substring(0, pos) + c + s.substring(pos + 1);
    }

    /**
     * Returns str with ch appended; the += acts on the local copy of the reference, so the
     * caller's string is unchanged, for example 205 with a slash gives 205/.
     */
    public static String addCharacter(String str, char ch)
    {
        return str +=  ch;
    }
}
