/*
 * Robolectric tests of the details screen. Saving typed fields must write them to the
 * "detailsPreferences" file, start the scan history screen, and show the values again in a new
 * instance. A gallery pick whose row does not exist must leave the header path key unset.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    // J24: the details screen saves what is typed for the report, opens the scan history, and
    // shows the saved details when opened again.
    @Test
    public void savedDetailsReachTheReportKeysAndComeBack() {
        // setup() drives the activity through create, start and resume, so its views and stored
        // values are loaded.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        ((EditText) details.findViewById(R.id.editText_phone)).setText("0113 496 0000");
        ((EditText) details.findViewById(R.id.editText_website)).setText("example.com");
        ((EditText) details.findViewById(R.id.editText_approaching_amber)).setText("Check again soon");
        // The save click must both write the preferences and start the next screen, and both are
        // checked below.
        details.findViewById(R.id.button_save).performClick();

        // Mode 0 is MODE_PRIVATE, and the file name must match the one the activity writes to.
        SharedPreferences saved = details.getSharedPreferences("detailsPreferences", 0);
        assertEquals("0113 496 0000", saved.getString("phoneKey", null));
        assertEquals("example.com", saved.getString("websiteKey", null));
        assertEquals(ScanHistoryActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        // The new instance has no state from the first one, so the fields it shows can only come
        // from the saved preferences.
        DetailsActivity again = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        assertEquals("example.com", ((EditText) again.findViewById(R.id.editText_website)).getText().toString());
        assertEquals("Check again soon", ((EditText) again.findViewById(R.id.editText_approaching_amber)).getText().toString());
    }

    // J24: a picked image that the gallery no longer holds leaves the header path unset.
    @Test
    public void pickedImageWithNoRowIsIgnored() {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        // The header button is expected to start a pick for a result, and the next line reads that
        // recorded request.
        details.findViewById(R.id.button_header).performClick();
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        // This id has no row in the test's media store, so a lookup by this URI finds nothing.
        Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9999);
        // The pick is answered with RESULT_OK and the missing URI, so only the empty lookup can
        // stop a path being saved.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gone));
        // A null means the activity wrote no path at all, not even an empty one.
        assertNull(details.getSharedPreferences("detailsPreferences", 0).getString("scanPathKey", null));
    }
}
