package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivity;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveScanDecisionFragmentTest {

    // Stands in for the device's media store: with targetSdkVersion 23 the platform turns the
    // camera intent's file uri into a media uri by asking it to scan the file.
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Returns a Bundle whose EXTRA_STREAM holds a file uri for the path given as arg, so the
         * file path passes back unchanged as the media uri.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Returning true reports the provider as loaded; the remaining overrides answer with null
         * or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // J12: on the first tyre the user adds a comment, a camera photo and the size, make and DOT
    // code; after the four tyres they are saved with that tyre in the scan record.
    @Test
    public void commentPhotoAndDetailsAreSavedWithTheTyre() throws Exception {
        File input = File.createTempFile("scanner", ".txt");
        // One line per tyre with four comma-separated depths, read in scan order, one line for
        // each Start.
        Files.write(input.toPath(), "5.2,4.8,4.9,5.1\n2.1,2.5,2.4,2.2\n6.4,6.1,6.2,6.3\n1.2,1.4,1.5,1.3\n".getBytes());
        System.setProperty("scanner.input", input.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The provider must be registered before the camera intent is built, or the media call
        // finds nothing at this authority.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Building the main menu first makes MainMenuActivity.sys available for the connect call
        // on the next line.
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity.sys.StartCommunicationChannel("127.0.0.1", "5000");
        // The scan is started only after the channel reports Connected, so its first Start reaches
        // the scanner.
        await(() -> "Connected".equals(MainMenuActivity.sys.statusTitleString));

        SqlResults results = new SqlResults(RuntimeEnvironment.getApplication());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RealLiveScanActivity.class)
                .putExtra(RealLiveScanActivity.RegNumExtras, "EX12TRA").putExtra(RealLiveScanActivity.ContiExtras, "{}");
        // The report finds the scan record by the folder's time, which the scan reads apart from the
        // record's own time: start early in a second so both fall in the same one.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        final RealLiveScanActivity scan = Robolectric.buildActivity(RealLiveScanActivity.class, start).setup().get();
        String make = null, size = null;
        for (int t = 0; t < 4; t++) {
            // The current image path must end in this tyre's location plus .obj; this proves the
            // render for the tyre now in front of the user has arrived, not the previous one.
            await(() -> scan.findViewById(R.id.container4).getVisibility() == View.VISIBLE && scan.getCurrentReceivecImgPath() != null
                    && scan.getCurrentReceivecImgPath().endsWith(LiveScanActivity.getCurrentTyreLoc() + ".obj"));
            if (t == 0) {
                scan.findViewById(R.id.comment_fab).performClick();
                // Each dialog is fetched through the helper after its fab click, which idles the
                // looper so the fragment is attached.
                AlertDialog comments = dialog(scan);
                ((EditText) comments.findViewById(R.id.front_left_comment)).setText("Nail in tread");
                comments.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

                scan.findViewById(R.id.tyre_info_fab).performClick();
                AlertDialog details = dialog(scan);
                Spinner makes = details.findViewById(R.id.manufacturer_sp);
                makes.setSelection(2);
                // The make is read back from the spinner instead of hard-coded, so the check
                // survives changes to the list's order.
                make = (String) makes.getItemAtPosition(2);
                ((EditText) details.findViewById(R.id.tyre_dot_code_et)).setText("DOT1234");
                // Runs queued main-thread work from the selection and text entry before OK is
                // pressed.
                shadowOf(getMainLooper()).idle();
                details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(getMainLooper()).idle();
                // The size is read from the screen after the dialog closes. It must look like
                // "205/55R16 91V" (digits, slash, digits, R, digits, then more).
                size = ((TextView) scan.findViewById(R.id.livescan_tyrechoose_size_txt)).getText().toString();

                scan.findViewById(R.id.photo_fab).performClick();
                // The camera intent's EXTRA_OUTPUT uri names the file the test writes, standing
                // for the camera's photo.
                Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
                try (FileOutputStream photo = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
                    Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
                }
                // Delivering RESULT_OK hands the written 1920x1080 picture to the scan for
                // processing.
                shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent());
            }
            if (t == 1) Thread.sleep(1000); // saved tyres are keyed by the second they were added; no one scans faster
            scan.findViewById(R.id.next_fab).performClick();
            shadowOf(getMainLooper()).idle();
        }
        // Lets delayed work after the last next click run, including the start of the report
        // activity read below.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The saved record is read only after the report has been set up from the intent the scan
        // started.
        Robolectric.buildActivity(ReportActivity.class, shadowOf(scan).getNextStartedActivity()).setup();

        TyreScan saved = results.LoadVehicleScanSqlByRegNumber("EX12TRA").get(0).getTyreScan("front_left");
        assertEquals("Nail in tread", saved.comment);
        assertEquals(make, saved.manufacturer);
        assertTrue(size, size.matches("\\d+/\\d+R\\d+.+"));
        assertEquals(size, saved.size);
        assertEquals("DOT1234", saved.dotCode);
        // The photo is saved as FrontLeftPhoto.png in the scan's working folder, not at the
        // camera's output path.
        assertEquals(new File(RealLiveScanActivity.currentWorkingFolder, "FrontLeftPhoto.png").getPath(), saved.tyrePhotoPath);
        assertEquals(960, BitmapFactory.decodeFile(saved.tyrePhotoPath).getWidth()); // downsampled from the camera's 1920
    }

    /**
     * Both dialogs are found under the fragment tag CommentsDialog. A missing fragment fails here
     * with an exception, not an assertion.
     */
    private static AlertDialog dialog(FragmentActivity a) {
        shadowOf(getMainLooper()).idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CommentsDialog");
        return (AlertDialog) f.getDialog();
    }

    /**
     * Allows up to 500 rounds of 20 ms, about 10 seconds. Each round idles the main looper so
     * posted UI updates run. The final assertTrue fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
