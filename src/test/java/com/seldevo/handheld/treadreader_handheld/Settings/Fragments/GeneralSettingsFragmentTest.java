package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn.idleUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsFragmentTest {
    @Rule
    public final CloudStandIn cloud = new CloudStandIn();

    @Test
    public void endpointUrlIsStoredAndTestedAgainstTheCloud() throws Exception {
        final Activity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        idleUntil(() -> settings.findViewById(R.id.settings_items_list_linearLayout_general) != null);
        settings.findViewById(R.id.settings_items_list_linearLayout_general).performClick();
        idleUntil(() -> settings.findViewById(R.id.conti_set_upload_endpoint_url_button) != null);

        setUrlAndTest(settings, "http://127.0.0.1:1"); // not on the cloud's allow-list
        // The result shows only as a visible status label, so the test polls for it instead of
        // asserting at once.
        idleUntil(() -> visible(settings, R.id.conti_upload_endpoint_status_label_error));

        setUrlAndTest(settings, cloud.url);
        idleUntil(() -> visible(settings, R.id.conti_upload_endpoint_status_label_okay));
        // The preferences file is read by its literal name with mode 0, which is
        // Context.MODE_PRIVATE.
        assertEquals(cloud.url, settings.getSharedPreferences("generalPreferences", 0)
                .getString(GeneralSettingsFragment.contiUploadUrlKey, null));
    }

    // J26: a stored "delete results = yes" shows yes as the chosen option on opening.
    @Test
    public void openingShowsTheStoredDeleteChoice() throws Exception {
        // commit() writes synchronously, so the value is in place before the activity below is
        // built and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(GeneralSettingsFragment.GENERAL_PREFERENCES, 0)
                .edit().putBoolean(GeneralSettingsFragment.deleteKey, true).commit();
        final Activity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        idleUntil(() -> settings.findViewById(R.id.settings_items_list_linearLayout_general) != null);
        settings.findViewById(R.id.settings_items_list_linearLayout_general).performClick();
        idleUntil(() -> settings.findViewById(R.id.textView_yes) != null);
        // Blue marks the chosen option, and gray marks the one not chosen.
        assertEquals(Color.BLUE, ((TextView) settings.findViewById(R.id.textView_yes)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) settings.findViewById(R.id.textView_no)).getCurrentTextColor());
    }

    /**
     * The text is set before the click so that the set button acts on the new URL.
     */
    private static void setUrlAndTest(Activity settings, String url) {
        ((EditText) settings.findViewById(R.id.conti_upload_endpoint_url)).setText(url);
        settings.findViewById(R.id.conti_set_upload_endpoint_url_button).performClick();
    }

    /**
     * Throws a NullPointerException if the id is not in the current layout.
     */
    private static boolean visible(Activity settings, int id) {
        return settings.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
