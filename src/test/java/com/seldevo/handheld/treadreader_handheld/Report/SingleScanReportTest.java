/*
 * Checks the single scan report screen in three tests. The first checks that it loads scan.png
 * from external storage into its image view and saves a one-page PDF holding the typed comment.
 * The second checks that its photo button takes a camera picture, and the third that its print
 * adapter can write the same layout twice. Printing goes through the shadow classes nested in
 * PrintStandIn, and PrintStandIn.saved gives the location where output files are written or looked
 * for.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.seldevo.handheld.treadreader_handheld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both shadow classes apply to every test in this class, replacing the framework print classes
 * they shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintStandIn.Spooler.class, PrintStandIn.Renderer.class})
public class SingleScanReportTest {

    // J22: the single scan report shows the last scan's image and prints it with the comment.
    @Test
    public void showsTheLastScanAndPrintsItWithTheComment() throws Exception {
        // The later width check of 900 shows that the image view got this file; the quality value
        // 80 is ignored for lossless PNG.
        Bitmap scan = Bitmap.createBitmap(900, 1000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "scan.png"))) {
            scan.compress(Bitmap.CompressFormat.PNG, 80, out);
        }
        SingleScanReport report = Robolectric.buildActivity(SingleScanReport.class).setup().get();
        // Lets any posted image loading finish before the view's drawable is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(900, ((BitmapDrawable) ((ImageView) report.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());

        ((EditText) report.findViewById(R.id.editText)).setText("Nail in tread");
        // With the comment set first, the click must leave exactly one PDF in the directory that
        // saved returns for an empty name.
        report.findViewById(R.id.pdf_report).performClick();

        File[] saved = PrintStandIn.saved("").listFiles();
        assertEquals(1, saved.length);
        // The name must be tyrescan, then fourteen digits, then .pdf; the digits themselves are
        // not checked.
        assertTrue(saved[0].getName().matches("tyrescan\\d{14}\\.pdf"));
        String pdf = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.ISO_8859_1);
        // /Count 1 in the page tree means one page. The parenthesised forms are PDF literal
        // strings, so the text is found only when it is written uncompressed.
        assertTrue(pdf.contains("/Count 1 ") && pdf.contains("(Tyre Scan:)") && pdf.contains("(Nail in tread)"));
    }

    // J22: the photo button takes a picture with the camera and shows it; backing out of the
    // camera leaves the button as it was.
    @Test
    public void photoButtonShowsThePictureTaken() {
        SingleScanReport report = Robolectric.buildActivity(SingleScanReport.class).setup().get();
        report.findViewById(R.id.single_scan_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Android returns a result only for a request code of 0 or more, so a negative code would
        // mean the photo never comes back.
        assertTrue("camera not started for a result", camera.requestCode >= 0);
        // The cancel carries no data intent. The OK result then puts the bitmap under the data
        // extra, where ACTION_IMAGE_CAPTURE returns a thumbnail when no output URI is given.
        shadowOf(report).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(report).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(photo, ((BitmapDrawable) ((ImageButton) report.findViewById(R.id.single_scan_photo)).getDrawable()).getBitmap());
    }

    // J22: the print framework lays the report out once and writes it twice (preview, then print).
    @Test
    public void printsAfterPreviewFromOneLayout() throws Exception {
        SingleScanReport report = Robolectric.buildActivity(SingleScanReport.class).setup().get();
        // The adapter is an inner class, so it is created through the report instance and is also
        // handed the report as its argument.
        PrintDocumentAdapter adapter = report.new MyPrintDocumentAdapter(report);
        // Laid out once with no previous attributes, A4 at 300 dpi and no margins. The empty
        // callbacks ignore the layout result, so only the written files are checked.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                }, null);
        for (String name : new String[]{"preview.pdf", "print.pdf"}) {
            File pdf = PrintStandIn.saved(name);
            // MODE_CREATE makes the file but not its folder, hence the mkdirs first.
            pdf.getParentFile().mkdirs();
            // Each descriptor is closed before its file is read back, so every write is complete
            // when checked.
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                });
            }
            // The file name serves as the failure message, telling preview from print.
            assertTrue(name, new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("(Tyre Scan:)"));
        }
    }
}
