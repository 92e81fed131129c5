package com.seldevo.handheld.treadreader_handheld;

// THROWAWAY (resA helper): checks that the screens inflate; deleted after use.

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.BluetoothManager.BluetoothActivity;
import com.seldevo.handheld.treadreader_handheld.BluetoothManager.PrintTextActivity;
import com.seldevo.handheld.treadreader_handheld.Login.LoginActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.Report.ReportList;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.*;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.*;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.TruckCameraTab;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.DetailScanHistoryActivity;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ResAInflateTmp {
    List<String> problems = new ArrayList<>();

    Activity open(Class<? extends Activity> c, Intent i) {
        try {
            Activity a = (i == null ? Robolectric.buildActivity(c) : Robolectric.buildActivity(c, i)).setup().get();
            shadowOf(getMainLooper()).idle();
            System.out.println("OK " + c.getSimpleName() + " views=" + count(a.getWindow().getDecorView()));
            return a;
        } catch (Throwable t) {
            problems.add(c.getSimpleName() + ": " + t);
            t.printStackTrace(System.out);
            return null;
        }
    }

    static int count(View v) {
        int n = 1;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) n += count(((ViewGroup) v).getChildAt(k));
        return n;
    }

    void frag(NewSettingsActivity a, Fragment f) {
        try {
            a.getSupportFragmentManager().beginTransaction().replace(R.id.settings_fragment_container, f).commitNow();
            shadowOf(getMainLooper()).idle();
            System.out.println("OK fragment " + f.getClass().getSimpleName() + " views=" + count(f.getView()));
        } catch (Throwable t) {
            problems.add(f.getClass().getSimpleName() + ": " + t);
            t.printStackTrace(System.out);
        }
    }

    @Test
    public void inflate() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        open(MainMenuActivity.class, null);
        open(ConnectionModeActivity.class, null);
        open(LoginActivity.class, null);
        Intent w = new Intent().putExtra("connectionMode", true).putExtra("stationMode", false);
        w.setClassName("com.seldevo.handheld.treadreader_handheld", SettingsWifiNetworkActivity.class.getName());
        AppCompatActivity wa = (AppCompatActivity) open(SettingsWifiNetworkActivity.class, w);
        try {
            new com.seldevo.handheld.treadreader_handheld.DeviceConnection.NetworkModeConnectionDialog().show(wa.getSupportFragmentManager(), "d");
            shadowOf(getMainLooper()).idle();
            System.out.println("OK dialog license plate: " + (android.support.v7.app.AlertDialog) null);
        } catch (Throwable t) { problems.add("license dialog: " + t); t.printStackTrace(System.out); }
        open(RestartActivity.class, new Intent().putExtra("Network", "Home"));
        open(NetworkDiscoverActivity.class, new Intent().putExtra("networkName", "Home"));
        open(NetworkModeConnectionActivity.class, null);
        open(NetworkModeActivity.class, null);
        open(DetailsActivity.class, null);
        open(BluetoothActivity.class, null);
        open(PrintTextActivity.class, null);
        open(ScanHistoryActivity.class, null);
        open(DetailScanHistoryActivity.class, new Intent().putExtra("position", 0));
        open(ReportList.class, null);
        NewSettingsActivity s = (NewSettingsActivity) open(NewSettingsActivity.class, null);
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        if (s != null) {
            System.out.println("settings container children: " + ((ViewGroup) s.findViewById(R.id.settings_fragment_container)).getChildCount());
            frag(s, new SettingsMainFragment());
            frag(s, new ReportSettingsFragment());
            frag(s, new TreadDepthSettingsFragment());
            frag(s, new GeneralSettingsFragment());
            frag(s, new CalibrationCheckFragment());
            frag(s, new SystemInfoFragment());
            frag(s, new TruckCameraTab());
            frag(s, new TreadDepthTruckTab());
            frag(s, new TreadDepthCarTab());
            try {
                new com.seldevo.handheld.treadreader_handheld.LiveScan.DialogTyreDetails().show(s.getSupportFragmentManager(), "t");
                shadowOf(getMainLooper()).idle();
                System.out.println("OK dialog tyre details");
            } catch (Throwable t) { problems.add("tyre dialog: " + t); t.printStackTrace(System.out); }
        }
        System.out.println("PROBLEMS: " + problems.size());
        for (String p : problems) System.out.println("  " + p);
    }
}
