package com.seldevo.handheld.treadreader_handheld.Settings.Fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static com.seldevo.handheld.treadreader_handheld.CloudUploader.CloudStandIn.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoFragmentTest {

    // J28: the page shows the scanner's firmware numbers; the update sends the bundled image,
    // follows it to 100% and restarts the app (relaunch alarm, process ended).
    @Test
    public void firmwareNumbersShownAndUpdateRestartsApp() throws Exception {
        final Activity settings = openSystemInfo();
        assertEquals("1.0.75", text(settings, R.id.textView_firmware_no));
        assertEquals("2.1.0", text(settings, R.id.textView_fpgafirmware_no));
        assertEquals("1100050.2.77", text(settings, R.id.textView_latest_firmware));

        // The update waits 3 s between progress polls and 25 s for the write: about half a minute.
        settings.findViewById(R.id.btn_firmware_update).performClick();
        for (int i = 0; i < 60 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000);
        }
        assertEquals(100, MainMenuActivity.sys.FwUpdPercent());
        assertEquals("Restarting handheld and app", ShadowToast.getTextOfLatestToast());
        AlarmManager alarms = settings.getSystemService(AlarmManager.class);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // J28: an upload that the handheld reports as failed (-1) is shown as failed; the app does
    // not restart.
    @Test
    public void failedUploadIsNotShownAsSuccess() throws Exception {
        final Activity settings = openSystemInfo();
        settings.findViewById(R.id.btn_firmware_update).performClick();
        idleUntil(() -> String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())
                .matches("Firmware upload - [1-9].*"));
        // The stand-in reports -1 from the moment an upload it is given fails.
        MainMenuActivity.sys.FWUpd(new File(settings.getFilesDir(), "missing.bin").getPath());
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Firmware update failed", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    // Connects to the scanner stand-in and opens the system info page once its numbers show.
    private static Activity openSystemInfo() throws Exception {
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity.sys.StartCommunicationChannel("127.0.0.1", "5000");
        idleUntil(() -> "Connected".equals(MainMenuActivity.sys.statusTitleString));

        final Activity settings = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        idleUntil(() -> settings.findViewById(R.id.settings_items_list_linearLayout_system_info) != null);
        settings.findViewById(R.id.settings_items_list_linearLayout_system_info).performClick();
        idleUntil(() -> settings.findViewById(R.id.textView_wifihwfirmware_no) != null
                && text(settings, R.id.textView_wifihwfirmware_no).equals("1.0"));
        return settings;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
