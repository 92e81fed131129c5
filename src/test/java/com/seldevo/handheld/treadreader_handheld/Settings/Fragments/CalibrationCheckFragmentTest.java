/*
 * Runs the scanner's field calibration check from the settings hub and checks both its result and
 * the stored check date. The main menu is set up and a channel opened to the local address; the
 * test then waits until the status reads "Connected" and the start command is allowed. Only then
 * is the settings hub opened. The test clicks the calibration row and the check button, then waits
 * for "Passed". It goes back to the menu, reopens the calibration page and expects today's date
 * there. Each step waits through idleUntil rather than asserting at once.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.app.Activity;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class CalibrationCheckFragmentTest {

    // J27: with the scanner connected, the field check runs on the scanner, shows its outcome, and the
    // page opened again shows the check's date.
    @Test
    public void fieldCheckShowsOutcomeAndDate() throws Exception {
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity.sys.StartCommunicationChannel("127.0.0.1", "5000");
        // Once the main menu has taken "Connected", no scan is pending and the check is offered.
        idleUntil(() -> "Connected".equals(MainMenuActivity.sys.statusTitleString) && Constants.getSendStartCommand());

        // The hub is built only after the connection condition holds, so the calibration page
        // opens with the scanner already connected.
        final Activity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        idleUntil(() -> settings.findViewById(R.id.settings_items_list_linearLayout_calibration) != null);
        settings.findViewById(R.id.settings_items_list_linearLayout_calibration).performClick();
        idleUntil(() -> settings.findViewById(R.id.calibration_check_btn) != null);
        settings.findViewById(R.id.calibration_check_btn).performClick();
        idleUntil(() -> text(settings, R.id.textView_app_outcome).equals("Passed"));

        settings.onBackPressed();
        // The check button disappearing shows that the back press has left the calibration page.
        // Only then can the menu row be clicked again.
        idleUntil(() -> settings.findViewById(R.id.calibration_check_btn) == null);
        settings.findViewById(R.id.settings_items_list_linearLayout_calibration).performClick();
        // Formatted as dd/MM/yyyy in the UK locale, with day and month padded to two digits.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(new Date());
        // The view is checked for null before its text is read, because the text helper would
        // throw while the page is still loading.
        idleUntil(() -> settings.findViewById(R.id.previous_check_txt) != null
                && text(settings, R.id.previous_check_txt).equals(today));
    }

    /**
     * Casts the found view to TextView, so it throws if the id is absent or names another kind of
     * view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
