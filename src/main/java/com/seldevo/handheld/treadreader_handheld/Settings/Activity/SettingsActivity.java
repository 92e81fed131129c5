package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.seldevo.handheld.treadreader_handheld.R;

/**
 * Device Wi-Fi settings: edits the default shared preferences that SoftwareSettings reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
