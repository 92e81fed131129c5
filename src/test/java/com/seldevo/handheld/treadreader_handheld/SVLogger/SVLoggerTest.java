/*
 * Checks that the General settings logging toggle decides whether SVLogger lines reach the CSV log
 * file. The test clears static singletons, recreates the uploader, and opens the settings screen.
 * It then switches logging on and off around two log calls and matches the file's whole text.
 */
package com.seldevo.handheld.treadreader_handheld.SVLogger;

import android.app.Activity;
import android.os.Environment;
import android.widget.Button;

import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SVLoggerTest {

    // J29: with logging turned on in General settings, log lines go to the CSV file under
    // DCIM/ReceivedData; turned off, they stop.
    @Test
    public void loggingToggleWritesTheCsvLog() throws Exception {
        // The app's singletons keep the first Application they were given; each test has its own.
        for (Field f : new Field[]{SVLogger.class.getDeclaredField("instance"), SVLogger.class.getDeclaredField("_context"),
                CloudUploader.class.getDeclaredField("_instance")}) {
            // The write reaches these fields whatever their declared access, and the null target
            // works because they are static fields.
            f.setAccessible(true);
            f.set(null, null);
        }
        // Called after the reset so the new uploader instance is bound to this test's Application.
        CloudUploader.get(RuntimeEnvironment.getApplication()); // as the Application does at start
        // Nothing in the test creates this file, so the read at the end throws if the logger never
        // wrote it.
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "ReceivedData/TreadReaderLog.csv");

        final Activity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        // The general row is clicked only once it exists, because findViewById returns null until
        // the hub page is shown.
        idleUntil(() -> settings.findViewById(R.id.settings_items_list_linearLayout_general) != null);
        settings.findViewById(R.id.settings_items_list_linearLayout_general).performClick();
        idleUntil(() -> settings.findViewById(R.id.toggle_logging_button) != null);
        Button toggle = settings.findViewById(R.id.toggle_logging_button);
        toggle.performClick();
        // The first click switches logging on, and the label confirms that state before anything
        // is logged.
        assertEquals("Logging Enabled", toggle.getText().toString());
        SVLogger.d("SVLoggerTest", "after enabling");
        // The second click switches logging off, so the line logged next must not appear in the
        // file.
        toggle.performClick();
        SVLogger.d("SVLoggerTest", "after disabling");

        String csv = new String(Files.readAllBytes(log.toPath()));
        // matches() needs the whole file to fit, so the file must hold exactly a leading newline,
        // the Warn status record and the enabled log record. The timestamp may use only digits,
        // '-', 'T', ':', '.' and '+'.
        assertTrue(csv, csv.matches("(?s)\n`[-0-9T:.+]+`,`Warn`,`Logging Status`,`Enabled`\n`[^`]+`,`Log`,`SVLoggerTest`,`after enabling`"));
        // This repeats part of the regex check, but it fails with a clearer message if the
        // disabled line was written.
        assertFalse(csv.contains("after disabling"));
    }
}
