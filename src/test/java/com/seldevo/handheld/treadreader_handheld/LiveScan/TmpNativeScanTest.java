package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.middlewaredemo.DeviceCommunication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TmpNativeScanTest {
    static void await(String what, BooleanSupplier c) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) { System.out.println("OK: " + what + " after " + i); return; }
            Thread.sleep(20);
        }
        throw new AssertionError("timeout: " + what);
    }

    @Test
    public void fourTyres() throws Exception {
        File in = File.createTempFile("scan", ".txt");
        Files.writeString(in.toPath(), "5.2,4.8,4.9,5.1\n2.1,2.2,2.3,2.4\n1.1,1.2,1.3,1.4\n7.1,7.2,7.3,7.4\n");
        System.setProperty("scanner.input", in.getPath());

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        final DeviceCommunication sys = MainMenuActivity.sys;
        sys.StartCommunicationChannel("127.0.0.1", "5000");
        await("connected", () -> "Connected".equals(sys.statusTitleString));

        Intent intent = new Intent(menu, RealLiveScanActivity.class);
        intent.putExtra("RegNumExtras", "ABC123");
        intent.putExtra("ContiExtras", "{}");
        ActivityController<RealLiveScanActivity> c = Robolectric.buildActivity(RealLiveScanActivity.class, intent).setup();
        final RealLiveScanActivity a = c.get();
        for (int t = 0; t < 4; t++) {
            await("decision shown for tyre " + t, () -> a.findViewById(R.id.container4).getVisibility() == View.VISIBLE
                    && LiveScanActivity.getCurrentTyreLoc() != null);
            System.out.println("tyre " + LiveScanActivity.getCurrentTyreLoc() + " path " + a.getCurrentReceivecImgPath()
                    + " FL " + RealLiveScanActivity.getFlMin() + " FR " + RealLiveScanActivity.getFrMin()
                    + " RL " + RealLiveScanActivity.getRlMin() + " RR " + RealLiveScanActivity.getRrMin());
            a.findViewById(R.id.next_fab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("next started: " + next);
        System.out.println("folder: " + Arrays.toString(new File(RealLiveScanActivity.currentWorkingFolder).list()));
        java.util.List<?> scans = RealLiveScanActivity.sqlClass.LoadVehicleScanSqlByRegNumber("ABC123");
        System.out.println("db scans: " + scans.size());
        for (Object s : scans) System.out.println(new com.google.gson.Gson().toJson(s));
        assertTrue(next != null);
    }
}
