package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

import static com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportSettingsFragmentTest {

    // J24: the typed details and the logo picked from the gallery are kept under the keys the
    // report reads, and the logo is shown.
    @Test
    public void detailsAndLogoAreStoredForTheReport() throws Exception {
        final Activity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        idleUntil(() -> settings.findViewById(R.id.settings_items_list_linearLayout_reports) != null);
        settings.findViewById(R.id.settings_items_list_linearLayout_reports).performClick();
        idleUntil(() -> settings.findViewById(R.id.editText_operator) != null);
        ((EditText) settings.findViewById(R.id.editText_phone)).setText("0113 496 0000");
        ((EditText) settings.findViewById(R.id.editText_email)).setText("tyres@example.com");
        ((EditText) settings.findViewById(R.id.editText_website)).setText("example.com");
        ((EditText) settings.findViewById(R.id.editText_operator)).setText("Sam");

        // The logo is an image in the device's media store, as the gallery app lists them.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "logo.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picked = settings.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = settings.getContentResolver().openOutputStream(picked)) {
            Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        settings.findViewById(R.id.card_view_header).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        SharedPreferences details = settings.getSharedPreferences("detailsPreferences", 0);
        assertEquals("0113 496 0000", details.getString("phoneKey", null));
        assertEquals("tyres@example.com", details.getString("emailKey", null));
        assertEquals("example.com", details.getString("websiteKey", null));
        assertEquals("Sam", details.getString("operatorKey", null));
        assertEquals(300, BitmapFactory.decodeFile(details.getString("scanPathKey", null)).getWidth());
        assertNotNull(((ImageView) settings.findViewById(R.id.imageView_file)).getDrawable());
    }
}
