/*
 * Hosts the settings fragments under a toolbar and a bottom tab bar that starts the camera,
 * quick-scan and scan-history screens. The first settings fragment is placed as the root without a
 * back-stack entry, while reselecting the settings tab pushes a new settings fragment onto the
 * back stack. Back presses only pop that stack. On each resume the shared device object from the
 * main menu is pointed at this activity as its context. Messages from the device communication
 * layer are only logged.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.seldevo.handheld.treadreader_handheld.LiveScan.QuickScanActivity;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.BaseActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Fragments.SettingsMainFragment;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;
import com.seldevo.middlewaredemo.DeviceCommunication;

public class NewSettingsActivity extends BaseActivity implements DeviceCommunication.OnCommunicationInteractionListener{

    BottomBar bottomBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_main);

        openFirstFragment(new SettingsMainFragment(), "settingsMain");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);

        bottomBar = findViewById(R.id.bottomBar_settings);
        bottomBar.setDefaultTab(R.id.tab_settings);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // Only these three tab ids start another screen; selecting the settings tab
                // matches no branch.
                if(tabId == R.id.tab_scan_car) {
                    Intent intent = new Intent(NewSettingsActivity.this, CameraActivity.class);
                    startActivity(intent);
                }else if(tabId == R.id.tab_single_scan) {
                    Intent intent = new Intent(NewSettingsActivity.this, QuickScanActivity.class);
                    startActivity(intent);
                }else if(tabId == R.id.tab_scan_history){
                    Intent intent = new Intent(NewSettingsActivity.this, ScanHistoryActivity.class);
                    startActivity(intent);
                }
            }
        });

        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                if(tabId == R.id.tab_settings){
                    // Each reselect commits a new SettingsMainFragment with its own back-stack
                    // entry, so reselecting twice leaves two entries for back to pop.
                    openFragment(new SettingsMainFragment(), "systemInfo");
                }
            }
        });
    }

    /**
     * Commits on the UI thread. Without addToBackStack this fragment becomes the root that back
     * navigation returns to.
     */
    public void openFirstFragment(final Fragment fragment, final String key) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fManager            = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction     = fManager.beginTransaction();
                fragmentTransaction.add(fragment, key);
                fragmentTransaction.replace(R.id.settings_fragment_container, fragment);
                fragmentTransaction.commit();
            }
        });

    }

    /**
     * Does the same commit as openFirstFragment, plus a back-stack entry named after the
     * fragment's class. A back press then undoes this transaction and shows the fragment it
     * replaced.
     */
    public void openFragment(final Fragment fragment, final String key) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(fragment, key);
                transaction.replace(R.id.settings_fragment_container, fragment);
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.commit();
            }
        });
    }

    @Override
    public void onBackPressed() {

        int  fragmentBackStackCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.d("Settings", Integer.toString(getSupportFragmentManager().getBackStackEntryCount()));
        // With no back-stack entries the press is ignored, so back never leaves this screen from
        // the root fragment. For example, after one reselect the count is 1 and back pops it; a
        // second back finds 0 and does nothing.
        if(fragmentBackStackCount>0) super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        // The guard skips the context switch when the shared device object on the main menu has
        // not been created.
        super.onResume();
        // Attach the device to the Context
        if (MainMenuActivity.sys != null)
            MainMenuActivity.sys.ChangeContext(this);

    }

    /**
     * Callback from DeviceCommunication. Messages are only written to the log, so this screen
     * takes no action on device events.
     */
    @Override public void onCommunicationInteraction(String strMessage) {
        Log.d("CallFromCPP2",strMessage);
    }
}
