package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.GeneralSettingsFragment;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.SettingsMainFragment;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.TreadDepthCarTab;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.TreadDepthSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewSettingsActivityTest {
    private NewSettingsActivity activity;

    @Before
    public void openHub() throws InterruptedException {
        activity = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        waitFor(SettingsMainFragment.class);
    }

    // J23: the hub's connection row opens the Wi-Fi network screen.
    @Test
    public void connectionsRowOpensWifiNetworkScreen() {
        activity.findViewById(R.id.settings_items_list_connections).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsWifiNetworkActivity.class.getName(), next.getComponent().getClassName());
    }

    // J25: tread-depth limits: one "Car" tab over the car page, and a chosen upper limit is stored
    // and shown again when the user comes back to the page.
    @Test
    public void treadDepthLimitIsStored() throws InterruptedException {
        activity.findViewById(R.id.settings_items_list_linearLayout_tread_dpeth).performClick();
        Fragment page = waitFor(TreadDepthSettingsFragment.class);
        ViewGroup strip = (ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("Car", ((TextView) strip.getChildAt(0)).getText().toString());
        ViewPager pager = page.getView().findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner upper = pager.findViewById(R.id.upper_spinner);
        upper.setSelection(15);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, activity.getSharedPreferences(TreadDepthCarTab.TREAD_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(TreadDepthCarTab.summerMaxPos, -1));

        // Left for the settings tab and come back to, the page shows the car tab with that limit.
        activity.findViewById(R.id.tab_settings).performClick();
        waitFor(SettingsMainFragment.class);
        activity.onBackPressed();
        pager = waitFor(TreadDepthSettingsFragment.class).getView().findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, ((Spinner) pager.findViewById(R.id.upper_spinner)).getSelectedItemPosition());
    }

    // J26: general settings: the location is saved once typing pauses, and a unit choice at once.
    @Test
    public void generalSettingsAreStored() throws InterruptedException {
        activity.findViewById(R.id.settings_items_list_linearLayout_general).performClick();
        Fragment page = waitFor(GeneralSettingsFragment.class);
        android.content.SharedPreferences prefs = activity.getSharedPreferences(GeneralSettingsFragment.GENERAL_PREFERENCES, Context.MODE_PRIVATE);

        ((EditText) page.getView().findViewById(R.id.conti_location)).setText("Leeds");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(prefs.getString(GeneralSettingsFragment.contiLocationKey, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Leeds", prefs.getString(GeneralSettingsFragment.contiLocationKey, null));

        page.getView().findViewById(R.id.cardView_inch).performClick();
        assertFalse(prefs.getBoolean(GeneralSettingsFragment.mmKey, true));
    }

    // J23: the hub's fragments are committed on the UI thread, so the menu shows once the hub is
    // up and a reselected settings tab shows a fresh menu at once.
    @Test
    public void hubFragmentsAreCommittedOnTheUiThread() {
        NewSettingsActivity hub = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        Fragment first = hub.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
        assertTrue(first instanceof SettingsMainFragment);
        hub.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = hub.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
        assertTrue(shown instanceof SettingsMainFragment && shown != first);
    }

    // J23: a printer message that arrives after the user has left the settings screen is dropped.
    @Test
    public void printerMessageAfterLeavingIsDropped() {
        ActivityController<NewSettingsActivity> hub = Robolectric.buildActivity(NewSettingsActivity.class).setup();
        SettingsMainFragment menu = (SettingsMainFragment) hub.get().getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment_container);
        hub.pause().stop().destroy();
        menu.printerHandler.dispatchMessage(Message.obtain(null, 1, 2, 0));
    }

    // Runs the main looper until the hub shows a fragment of the given type.
    private Fragment waitFor(Class<? extends Fragment> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
            if (type.isInstance(shown)) {
                return shown;
            }
            Thread.sleep(20);
        }
        fail("no " + type.getSimpleName());
        return null;
    }
}
