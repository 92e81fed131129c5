package com.seldevo.handheld.treadreader_handheld.Report;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintStandIn.Spooler.class, PrintStandIn.Renderer.class})
public class SingleScanReportTest {

    // J22: the single scan report shows the last scan's image and prints it with the comment.
    @Test
    public void showsTheLastScanAndPrintsItWithTheComment() throws Exception {
        Bitmap scan = Bitmap.createBitmap(900, 1000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "scan.png"))) {
            scan.compress(Bitmap.CompressFormat.PNG, 80, out);
        }
        SingleScanReport report = Robolectric.buildActivity(SingleScanReport.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(900, ((BitmapDrawable) ((ImageView) report.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());

        ((EditText) report.findViewById(R.id.editText)).setText("Nail in tread");
        report.findViewById(R.id.pdf_report).performClick();

        File[] saved = PrintStandIn.saved("").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("tyrescan\\d{14}\\.pdf"));
        String pdf = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.contains("/Count 1 ") && pdf.contains("(Tyre Scan:)") && pdf.contains("(Nail in tread)"));
    }
}
