/*
 * Settings tab for car tyre tread-depth limits, with a separate upper and lower pair for summer
 * and for winter. Two spinners take their values from fixed string arrays. The summer and winter
 * buttons swap in that season's arrays and restore its saved spinner positions. Each selection
 * checks that upper is not below lower. It then stores the limit as a double, encoded as long
 * bits, together with the spinner index in the "treadPreferences" file, under keys chosen by the
 * season label's text. The static getDouble reads those stored limits back.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.handheld.treadreader_handheld.R;

public class TreadDepthCarTab extends Fragment {

    /**
     * The *Key entries hold limit values as long bits, while the *Pos entries hold spinner
     * indexes. An index means something only against the array of the same season and spinner.
     */
    public static final String TREAD_PREFERENCES = "treadPreferences";
    public static final String winterMinKey = "winterMinKey";
    public static final String winterMaxKey = "winterMaxKey";
    public static final String summerMinKey = "summerMinKey";
    public static final String summerMaxKey = "summerMaxKey";
    public static final String summerMinPos = "summerMinPos";
    public static final String summerMaxPos = "summerMaxPos";
    public static final String winterMinPos = "winterMinPos";
    public static final String winterMaxPos = "winterMaxPos";

    SharedPreferences treadDepthPreferences;
    boolean summerTyre;
    ImageButton summerTyreButton, winterTyreButton;
    Spinner upperLimitSpin, lowerLimitSpin;
    TextView summerWinterTxtView, maximumTreadDepth, minimumTreadDepth;


    /**
     * Summer lower choices are 20 entries. The default summer index 5 is "1.6", and index 0 is
     * "1.0", which the lower spinner resets to.
     */
    private static final String[] lowerLimits = {
            "1.0", "1.1", "1.3", "1.4", "1.5", "1.6", "1.7", "1.8", "1.9", "2.0", "2.1", "2.2", "2.3", "2.4", "2.5", "2.6", "2.7", "2.8", "2.9", "3.0"};

    /**
     * Summer upper choices run from 2.0 to 5.0 in 31 steps. The default index 10 is "3.0", and the
     * reset index 20 is "4.0", which is at least the highest summer lower limit of 3.0.
     */
    private static final String[] upperLimits = {
            "2.0",  "2.1", "2.2", "2.3", "2.4", "2.5", "2.6", "2.7", "2.8", "2.9", "3.0", "3.1", "3.2", "3.3", "3.4", "3.5", "3.6", "3.7", "3.8", "3.9", "4.0", "4.1", "4.2", "4.3", "4.4", "4.5", "4.6", "4.7", "4.8", "4.9", "5.0"};

    /**
     * Winter lower choices run from 2.0 to 4.0. The default index 10 is "3.0", and the reset index
     * 0 is "2.0", which is no higher than any winter upper limit.
     */
    private static final String[] lowerLimitsWinter = {"2.0", "2.1", "2.2", "2.3", "2.4", "2.5", "2.6", "2.7", "2.8", "2.9", "3.0", "3.1", "3.2", "3.3", "3.4", "3.5", "3.6", "3.7", "3.8", "3.9", "4.0"};

    /**
     * Winter upper choices run from 3.0 to 5.0. The default index 10 is "4.0", and the reset index
     * 20 is "5.0", which is at least every winter lower limit.
     */
    private static final String[] upperLimitsWinter = {"3.0", "3.1", "3.2", "3.3", "3.4", "3.5", "3.6", "3.7", "3.8", "3.9", "4.0", "4.1", "4.2", "4.3", "4.4", "4.5", "4.6", "4.7", "4.8", "4.9", "5.0"};


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_car_treads, container, false);

        treadDepthPreferences = getActivity().getSharedPreferences(TREAD_PREFERENCES, Context.MODE_PRIVATE);

        summerTyreButton = (ImageButton) rootView.findViewById(R.id.summer_tyre);
        winterTyreButton = (ImageButton) rootView.findViewById(R.id.winter_tyre);
        maximumTreadDepth = (TextView) rootView.findViewById(R.id.maximum_tread_depth_textView);
        minimumTreadDepth = (TextView) rootView.findViewById(R.id.minimum_tread_depth_textView);

        summerWinterTxtView = (TextView) rootView.findViewById(R.id.summer_winter_text);
        // The view starts in summer mode: this label, the button alphas and initSpinner's summer
        // arrays must all agree.
        summerWinterTxtView.setText(getResources().getString(R.string.treads_summer));

        winterTyreButton.setAlpha(0.2f);
        summerTyreButton.setAlpha(1.0f);
        summerTyre = true;

        // Installs the summer adapters, restores the summer positions and attaches the listeners
        // that save changes.
        initSpinner(rootView);

        summerTyreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), getResources().getString(R.string.treads_editing_summer), Toast.LENGTH_SHORT).show();
                winterTyreButton.setAlpha(0.2f);
                summerTyreButton.setAlpha(1.0f);
                summerTyre = true;
                summerWinterTxtView.setText(getResources().getString(R.string.treads_summer));

                ArrayAdapter upperAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_amber_list_item, upperLimits);
                upperAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ArrayAdapter lowerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_red_list_item, lowerLimits);
                lowerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // New adapters are installed before positions are restored, so each saved index is
                // applied to this season's arrays.
                upperLimitSpin.setAdapter(upperAdapter);
                lowerLimitSpin.setAdapter(lowerAdapter);

                loadSummerSharedPreferences();
            }
        });

        winterTyreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), getResources().getString(R.string.treads_winter), Toast.LENGTH_SHORT).show();
                winterTyreButton.setAlpha(1.0f);
                summerTyreButton.setAlpha(0.2f);
                summerTyre = false;
                summerWinterTxtView.setText(getResources().getString(R.string.treads_winter));

                ArrayAdapter upperAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_amber_list_item, upperLimitsWinter);
                upperAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ArrayAdapter lowerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_red_list_item, lowerLimitsWinter);
                lowerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                upperLimitSpin.setAdapter(upperAdapter);
                lowerLimitSpin.setAdapter(lowerAdapter);

                loadWinterSharedPreferences();
            }
        });

        return rootView;
    }

    private void loadSummerSharedPreferences() {
        treadDepthPreferences = getActivity().getSharedPreferences(TREAD_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults when nothing is saved: index 10 ("3.0") for upper and index 5 ("1.6") for
        // lower.
        upperLimitSpin.setSelection(treadDepthPreferences.getInt(summerMaxPos, 10));
        lowerLimitSpin.setSelection(treadDepthPreferences.getInt(summerMinPos, 5));
    }

    private void loadWinterSharedPreferences(){
        treadDepthPreferences = getActivity().getSharedPreferences(TREAD_PREFERENCES, Context.MODE_PRIVATE);
        upperLimitSpin.setSelection(treadDepthPreferences.getInt(winterMaxPos, 10));
        // Defaults when nothing is saved: index 10, which is "4.0" for winter upper and "3.0" for
        // winter lower.
        lowerLimitSpin.setSelection(treadDepthPreferences.getInt(winterMinPos, 10));
    }

    private void initSpinner(View rootView) {

        upperLimitSpin = (Spinner) rootView.findViewById(R.id.upper_spinner);
        lowerLimitSpin = (Spinner) rootView.findViewById(R.id.lower_spinner);

        ArrayAdapter upperAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_amber_list_item, upperLimits);
        upperAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter lowerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_red_list_item, lowerLimits);
        lowerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        upperLimitSpin.setAdapter(upperAdapter);
        lowerLimitSpin.setAdapter(lowerAdapter);

        loadSummerSharedPreferences();

        // Spinner listeners also fire for programmatic selections, such as the position restores,
        // so restored values are written back as well.
        upperLimitSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                SharedPreferences.Editor editor = treadDepthPreferences.edit();

                // Both limits are read from the spinners' current items and compared as numbers.
                // For example, upper "2.5" with lower "3.0" is rejected.
                double uppLimit = Double.parseDouble(upperLimitSpin.getSelectedItem().toString());
                double lowLimit = Double.parseDouble(lowerLimitSpin.getSelectedItem().toString());

                if (uppLimit < lowLimit) {
                    Toast.makeText(getActivity(), "Upper limit cannot be less than lower limit", Toast.LENGTH_LONG).show();
                    // The reset selection fires this listener again, and that new value always
                    // passes the check and is saved.
                    upperLimitSpin.setSelection(20);

                } else {

                    // The season is taken from the label text, which each season button sets
                    // before swapping adapters.
                    if (summerWinterTxtView.getText().toString().equals(getResources().getString(R.string.treads_summer))) {
                        putDouble(editor, summerMaxKey, Double.parseDouble(upperLimitSpin.getSelectedItem().toString()));
                        editor.putInt(summerMaxPos, position);
                        editor.apply();

                        // setTextSize uses scaled pixels, so 18 means 18 sp.
                        setSpinnerStyle(upperLimitSpin, getActivity().getResources().getColor(R.color.warning_amber), 18);
                    } else {
                        putDouble(editor, winterMaxKey, Double.parseDouble(upperLimitSpin.getSelectedItem().toString()));
                        editor.putInt(winterMaxPos, position);
                        editor.apply();

                        setSpinnerStyle(upperLimitSpin, getActivity().getResources().getColor(R.color.warning_amber), 18);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        lowerLimitSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                SharedPreferences.Editor editor = treadDepthPreferences.edit();

                double lowLimit = Double.parseDouble(lowerLimitSpin.getSelectedItem().toString());
                double uppLimit = Double.parseDouble(upperLimitSpin.getSelectedItem().toString());

                // Rejects lower values above the current upper; for example, lower "3.0" with
                // upper "2.5". Index 0 is at or below every upper choice in the same season, so
                // the re-fired listener saves it.
                if (lowLimit > uppLimit) {
                    Toast.makeText(getActivity(), "Lower limit cannot be higher than upper limit", Toast.LENGTH_LONG).show();
                    lowerLimitSpin.setSelection(0);

                } else {

                    if (summerWinterTxtView.getText().toString().equals(getResources().getString(R.string.treads_summer))) {
                        putDouble(editor, summerMinKey, Double.parseDouble(lowerLimitSpin.getSelectedItem().toString()));
                        editor.putInt(summerMinPos, position);
                        editor.apply();

                        // Red for the lower limit, matching the red list-item layout used by its
                        // adapter.
                        setSpinnerStyle(lowerLimitSpin, getActivity().getResources().getColor(R.color.fail_red), 18);
                    } else {
                        putDouble(editor, winterMinKey, Double.parseDouble(lowerLimitSpin.getSelectedItem().toString()));
                        editor.putInt(winterMinPos, position);
                        editor.apply();

                        setSpinnerStyle(lowerLimitSpin, getActivity().getResources().getColor(R.color.fail_red), 18);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setSpinnerStyle(Spinner spinner, int color, int size) {
        // Styles only the selected row's view, and it returns early when no row view exists yet.
        TextView spinnerTextView = (TextView) spinner.getSelectedView();
        // A selection restored while the spinner is measured has no row view yet.
        if (spinnerTextView == null) return;
        spinnerTextView.setTextColor(color);
        spinnerTextView.setTextSize(size);
    }

    // Doubles are stored as their raw long bits
     SharedPreferences.Editor putDouble(final SharedPreferences.Editor edit, final String key, final double value) {
        // Stores the 64-bit pattern so the double reads back exactly; for example, 1.6 is restored
        // as 1.6. The caller must still apply the returned editor.
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

     public static double getDouble(final SharedPreferences prefs, final String key, final double defaultValue) {
        // An absent key returns defaultValue, because the default is passed in as its own long
        // bits.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

     float getFloat(final SharedPreferences prefs, final String key, final float defaultValue) {
        return 0.0f;
    }

}
