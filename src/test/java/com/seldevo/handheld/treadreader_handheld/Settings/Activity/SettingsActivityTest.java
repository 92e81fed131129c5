/*
 * Checks that Wi-Fi values typed into the preference screen opened from the main menu are the ones
 * SoftwareSettings reads back. The test opens the screen through the menu's own intent and sets
 * three EditTextPreference values. It then reads them with a new SoftwareSettings built on the
 * main menu context.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.content.Intent;
import android.preference.EditTextPreference;

import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.SoftwareSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    // J6: main menu item 3 opens the device Wi-Fi settings; what is set there SoftwareSettings reads.
    @Test
    public void preferencesSetHereAreReadBySoftwareSettings() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // This drains any activity the main menu started by itself, so the next call returns the
        // one started by item 3.
        shadowOf(main).getNextStartedActivity();
        main.HandlesMainMenuListItemsClick(3);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The screen is built from the menu's intent, so it gets the same extras the menu set.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();

        ((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_wifiControl_deviceWifi))).setText("TreadReader_12");
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_wifiControl_externalWifi))).setText("Workshop");
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_deviceConnection_portNumber))).setText("5001");

        // The reader uses another activity's context, so it passes only if the values were stored
        // where the whole app can read them.
        SoftwareSettings read = new SoftwareSettings(main);
        read.Read_Settings();
        assertEquals("TreadReader_12", read.deviceNetworkWifi);
        assertEquals("Workshop", read.externalNetworkWifi);
        // The port is compared as the string "5001", as it was typed, not as a number.
        assertEquals("5001", read.devicePortNum);
    }
}
