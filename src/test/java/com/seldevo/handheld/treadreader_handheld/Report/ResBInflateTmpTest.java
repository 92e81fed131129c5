package com.seldevo.handheld.treadreader_handheld.Report;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.*;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.*;
import com.seldevo.handheld.treadreader_handheld.NewScanDetails.NewScanDetailsActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.XWalkViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ResBInflateTmpTest {

    static void dump(String name, View v, String ind) {
        if (v instanceof TextView) System.out.println(ind + v.getClass().getSimpleName() + " " + idName(v) + " '" + ((TextView) v).getText() + "' vis=" + v.getVisibility());
        else System.out.println(ind + v.getClass().getSimpleName() + " " + idName(v) + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(name, ((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    static String idName(View v) {
        try { return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "?"; }
    }

    Activity last;
    void idle() { try { for (int k = 0; k < 5; k++) { shadowOf(getMainLooper()).idle(); Thread.sleep(100); } shadowOf(getMainLooper()).idle(); } catch (InterruptedException e) { } }
    void dialogs() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("latest dialog: " + d + (d == null ? "" : " showing=" + d.isShowing()));
        if (d != null) dump("dlg", d.getWindow().getDecorView(), "   ");
    }

    @Test
    public void interactions() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try { Robolectric.buildActivity(com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity.class).setup(); idle(); } catch (Throwable t) { t.printStackTrace(System.out); }
        run("RealLiveScan2", RealLiveScanActivity.class, liveIntent());
        Activity a = last;
        try {
            a.findViewById(R.id.wifi_status_txt).performClick(); idle();
            System.out.println("status click ok");
        } catch (Throwable t) { t.printStackTrace(System.out); }
        try { a.findViewById(R.id.tyre_info_fab).performClick(); idle(); dialogs(); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { a.findViewById(R.id.comment_fab).performClick(); idle(); dialogs(); } catch (Throwable t) { t.printStackTrace(System.out); }
        run("NewScanDetails2", NewScanDetailsActivity.class, null);
        a = last;
        try {
            a.findViewById(R.id.newscan_direction_cloclwiseimg).performClick();
            System.out.println("dir after cw: " + a.getSharedPreferences("tyreDirectionPreferences", 0).getInt("directionKey", -1));
            a.findViewById(R.id.newscan_direction_anticloclwiseimg).performClick();
            System.out.println("dir after acw: " + a.getSharedPreferences("tyreDirectionPreferences", 0).getInt("directionKey", -1));
            a.findViewById(R.id.newscan_tyrechoose_rr).performClick();
            System.out.println("loc after rr: " + a.getSharedPreferences("tyreDirectionPreferences", 0).getInt("locationKey", -1));
        } catch (Throwable t) { t.printStackTrace(System.out); }
        run("Report2", ReportActivity.class, reportIntent());
        a = last;
        try {
            a.findViewById(R.id.additional_details_button).performClick(); idle();
            dump("after details", a.findViewById(R.id.container_report), "  ");
            a.findViewById(R.id.pdf_button).performClick(); idle();
            dump("after pdf", a.findViewById(R.id.container_report), "  ");
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }

    Intent liveIntent() {
        Intent i = new Intent();
        i.putExtra("RegNumExtras", "ABC123");
        i.putExtra("ContiExtras", "{}");
        return i;
    }

    Intent reportIntent() {
        Intent i = new Intent();
        i.putExtra("regNum", "ABC123");
        i.putExtra("history", false);
        com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre t = new com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre(0, 4.0, "4.0        5.0        4.5", "Make", "c", "205/55R16V91", 0, 1, "DOT");
        i.putExtra("flTyre", t); i.putExtra("rlTyre", t); i.putExtra("rrTyre", t); i.putExtra("frTyre", t);
        return i;
    }

    void run(String label, Class<? extends Activity> c, Intent i) {
        System.out.println("===== " + label);
        try {
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.CAMERA);
            if (c != CameraActivity.class) Robolectric.buildActivity(CameraActivity.class).setup();
            Activity a = last = (i == null ? Robolectric.buildActivity(c) : Robolectric.buildActivity(c, i)).setup().get();
            for (int k = 0; k < 5; k++) { shadowOf(getMainLooper()).idle(); Thread.sleep(100); }
            shadowOf(getMainLooper()).idle();
            dump(label, a.findViewById(android.R.id.content), "");
            View root = a.getWindow().getDecorView();
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(b));
            try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/resB_" + label + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
            Intent next = shadowOf(a).getNextStartedActivity();
            System.out.println("next started: " + next);
        } catch (Throwable t) {
            System.out.println("FAILED " + label);
            t.printStackTrace(System.out);
        }
    }

    @Test
    public void camera() { run("CameraActivity", CameraActivity.class, null); }

    @Test
    public void newScanDetails() { run("NewScanDetails", NewScanDetailsActivity.class, null); }

    @Test
    public void report() {
        Intent i = new Intent();
        i.putExtra("regNum", "ABC123");
        i.putExtra("flDepths", "5.0");
        i.putExtra("rlDepths", "5.0");
        i.putExtra("rrDepths", "5.0");
        i.putExtra("frDepths", "5.0");
        i.putExtra("history", false);
        com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre t = new com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre(0, 4.0, "4.0        5.0        4.5", "Make", "c", "205/55R16V91", 0, 1, "DOT");
        i.putExtra("flTyre", t); i.putExtra("rlTyre", t); i.putExtra("rrTyre", t); i.putExtra("frTyre", t);
        run("ReportActivity", ReportActivity.class, i);
    }

    @Test
    public void realLiveScan() {
        Intent i = new Intent();
        i.putExtra("RegNumExtras", "ABC123");
        i.putExtra("ContiExtras", "{\"name\":\"\"}");
        i.putExtra("Rescan", false);
        run("RealLiveScan", RealLiveScanActivity.class, i);
    }

    @Test
    public void quickScan() {
        Intent i = new Intent();
        i.putExtra("CameraActivity", "50");
        run("QuickScan", QuickScanActivity.class, i);
    }

    @Test
    public void realQuickScan() {
        Intent i = new Intent();
        i.putExtra("x", "y");
        run("RealQuickScan", RealQuickScanActivity.class, i);
    }

    @Test
    public void singleScanReport() { run("SingleScanReport", SingleScanReport.class, null); }

    @Test
    public void inflateRest() {
        Activity a = Robolectric.buildActivity(NewScanDetailsActivity.class).setup().get();
        LayoutInflater inf = LayoutInflater.from(a);
        int[] ls = {R.layout.fragment_live_scan_image, R.layout.fragment_live_scan_obj_image, R.layout.fragment_main,
                R.layout.fragment_scan_imageview, R.layout.dialog_comments, R.layout.dialog_tyre_details,
                R.layout.fragment_confirm_details, R.layout.fragment_scan_complete, R.layout.report_listitem,
                R.layout.single_grid, R.layout.scan_complete_grid_fragment, R.layout.fragment_circular_rescan_decision,
                R.layout.fragment_quick_scan_decision, R.layout.fragment_circular_live_scan_decision,
                R.layout.fragment_live_scan_tyrelocation, R.layout.fragment_tyre_location, R.layout.tab_car_white};
        for (int l : ls) {
            System.out.println("===== inflate " + a.getResources().getResourceEntryName(l));
            try { dump("", inf.inflate(l, null), ""); } catch (Throwable t) { t.printStackTrace(System.out); }
        }
    }
}
