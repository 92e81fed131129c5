/*
 * Drives the scan hub's car tab under Robolectric. A start click with no registration must launch
 * nothing. A click after the registration and customer fields are filled must launch
 * RealLiveScanActivity with the registration trimmed and upper-cased, and with the customer as a
 * JSON object in its extras.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    // J10: on the scan hub's car tab the user enters the registration and customer details and
    // starts the four-tyre car scan with them.
    @Test
    public void carTabStartsCarScanWithRegistrationAndCustomer() {
        // Location and storage are granted before the hub is built, so its setup already sees them
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity hub = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Runs the tasks queued on the main looper during setup before the first click.
        shadowOf(getMainLooper()).idle();

        hub.findViewById(R.id.carcamera_start_button).performClick();
        // getNextStartedActivity also removes the intent it returns, so null here means the
        // empty-registration click started nothing at all.
        assertNull("no scan without a registration", shadowOf(hub).getNextStartedActivity());

        ((EditText) hub.findViewById(R.id.carcamera_registration_et)).setText(" ab12cde ");
        ((EditText) hub.findViewById(R.id.carcamera_name_et)).setText("Jo Bloggs");
        ((EditText) hub.findViewById(R.id.carcamera_email_et)).setText("jo@example.com");
        ((EditText) hub.findViewById(R.id.carcamera_phone_et)).setText("01234 567890");
        // Same button as before; only the filled fields differ, so any launch now is due to them.
        hub.findViewById(R.id.carcamera_start_button).performClick();

        Intent scan = shadowOf(hub).getNextStartedActivity();
        assertEquals(RealLiveScanActivity.class.getName(), scan.getComponent().getClassName());
        // The field held " ab12cde ", so this expected value shows the spaces were trimmed and the
        // letters upper-cased.
        assertEquals("AB12CDE", scan.getStringExtra(RealLiveScanActivity.RegNumExtras));
        // The customer extra is a JSON string; parsing it lets each field be checked by key,
        // whatever its layout or order.
        JsonObject customer = new JsonParser().parse(scan.getStringExtra(RealLiveScanActivity.ContiExtras)).getAsJsonObject();
        assertEquals("Jo Bloggs", customer.get("name").getAsString());
        assertEquals("jo@example.com", customer.get("email").getAsString());
        assertEquals("01234 567890", customer.get("phone").getAsString());
    }
}
