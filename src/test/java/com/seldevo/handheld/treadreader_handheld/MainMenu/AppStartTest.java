/*
 * Builds the main menu as the launcher would. It checks that this creates the CloudUploader
 * instance, leaves a pending job with id 1001 in the JobScheduler, and starts the connection-mode
 * screen. That screen is then built from the captured intent, so its own setup runs as well.
 */
package com.seldevo.handheld.treadreader_handheld.MainMenu;

import android.app.job.JobScheduler;
import android.content.Intent;

import com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudUploader;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.ConnectionModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    // J0: the launcher opens the connection-mode screen, with the uploader made and its job set.
    @Test
    public void startOpensConnectionModeScreen() {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertNotNull(CloudUploader.get());
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(1001));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectionModeActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent makes the screen's setup run with the extras the menu
        // actually gave it.
        Robolectric.buildActivity(ConnectionModeActivity.class, next).setup();
    }
}
