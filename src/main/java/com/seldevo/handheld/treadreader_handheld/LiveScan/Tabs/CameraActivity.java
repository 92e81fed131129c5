/*
 * Hosts the camera screen: a one-page ViewPager with a car camera fragment, a tab strip whose
 * selected icon is tinted white, and a bottom bar that opens quick scan, scan history or settings.
 * On resume it hands itself to the shared MainMenuActivity.sys object and requests the battery
 * level. Device messages then arrive through onCommunicationInteraction and pass to callFromCPP2,
 * which updates wifi and battery status on the UI thread and restarts the channel when the
 * connection drops. Quick scan opens only while Constants reports that the start command may be
 * sent.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.seldevo.handheld.treadreader_handheld.LiveScan.QuickScanActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.BaseActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;
import com.seldevo.middlewaredemo.DeviceCommunication;

public class CameraActivity extends BaseActivity implements DeviceCommunication.OnCommunicationInteractionListener {

    //region Declaring Vars

    private static final int REQUEST_CAMERA_RESULT = 1;

    ViewPager viewPager;
    TabLayout tabs;
    ViewPagerAdapter viewPagerAdapter;
    BottomBar bottomBar;
    private String batteryLevel;
    /**
     * Icons indexed by tab position; setupTabIcons applies only index 0, matching the single page
     * the adapter holds.
     */
    private int[] tabIcons = {
            R.drawable.ic_car_white,
            R.drawable.ic_truck_blue
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setWifiStatus(Constants.getWifiName(this));
        setContentView(R.layout.activity_camera);


        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be set before setupWithViewPager below, because the TabLayout builds
        // its tabs from the adapter's pages. Without it, tabs.getTabAt(0) would return null.
        setupViewPager(viewPager);

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        setupTabIcons();

        Log.d("CameraActivity", Integer.toString(tabs.getTabCount()));

        // Replaces the default listener with one that still switches pages through the superclass
        // and also tints icons: white for the newly selected tab, the tab_deselect colour for the
        // one left.
        tabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int textWhite = ContextCompat.getColor(getApplicationContext(), R.color.white);
                tab.getIcon().setColorFilter(textWhite, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                int textDeSelect = ContextCompat.getColor(getApplicationContext(), R.color.tab_deselect);
                tab.getIcon().setColorFilter(textDeSelect, PorterDuff.Mode.SRC_IN);
            }
        });

        // The first tab then gets an inflated ImageView as its custom view in place of its default
        // layout.
        ImageView imageView = (ImageView) LayoutInflater.from(tabs.getContext())
                .inflate(R.layout.tab_car_white, null);
        tabs.getTabAt(0).setCustomView(imageView);


        bottomBar = (BottomBar) findViewById(R.id.bottomBar_camera);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // The car tab belongs to this screen, so selecting it does nothing.
                if(tabId == R.id.tab_scan_car) {

                } else if(tabId == R.id.tab_single_scan) {

                    // While the start-command flag is false, no activity starts and only a toast
                    // about the battery command is shown.
                    if(Constants.getSendStartCommand()) {
                        Intent im = new Intent(CameraActivity.this, QuickScanActivity.class);
                        // The battery level travels under the extra key "CameraActivity", so
                        // QuickScanActivity has to read that same key.
                        im.putExtra("CameraActivity", batteryLevel);
                        startActivity(im);
                    } else {

                        Toast.makeText(getApplicationContext(), "Processing battery command",
                                Toast.LENGTH_LONG).show();
                    }

                } else if(tabId == R.id.tab_scan_history) {
                    Intent im = new Intent(CameraActivity.this, ScanHistoryActivity.class);
                    startActivity(im);
                } else {
                    Intent im = new Intent(CameraActivity.this, NewSettingsActivity.class);
                    startActivity(im);
                }
            }
        });


        TextView wifiStatus = (TextView) findViewById(R.id.wifi_status_txt);
        setWifiStatus(Constants.getWifiName(this));

    }



    @Override
    protected void onResume() {
        super.onResume();

        // MainMenuActivity.sys is static and can be null, so it is checked before this activity is
        // handed to it through ChangeContext.
        if (MainMenuActivity.sys != null) {
            MainMenuActivity.sys.ChangeContext(this);
        }

        getBatteryLevel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0,0 removes the transition animation when this screen is left.
        overridePendingTransition(0,0);
    }



    //Creating TabIcons from R.Drawables
    private void setupTabIcons() {
        tabs.getTabAt(0).setIcon(tabIcons[0]);
    }

    //Adding Fragments to tabs
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter
                (getSupportFragmentManager());
        adapter.addFrag(new CarCameraTab(), "ONE");
        viewPager.setAdapter(adapter);
    }

    //Permissions for Device Camera

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_CAMERA_RESULT:
            {
                // A refused or cancelled request only shows a toast; the activity keeps running.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(CameraActivity.this, "Cannot run application because camera service permission have not been granted", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // DeviceCommunication Library Related Functions

    public void onCommunicationInteraction(String message) {
        // Called by the communication library. callFromCPP2 posts its work with runOnUiThread, so
        // views are touched only on the UI thread, whichever thread calls this.
        Log.d("CallFromCPP2", message);
        callFromCPP2(message);
    }

    private void callFromCPP2(final String txtStr)
    {
        Log.d("CallFromCPP2", txtStr);

        runOnUiThread(new Runnable() {
            public void run() {

                // Messages are matched as exact strings, including the two dots in "Connecting..";
                // any other message falls through without effect.
                switch (txtStr) {

                    case "Connecting..":
                        setWifiStatus("Connecting..");
                        break;

                    case "Lost connection":
                        // On a lost connection, the channel is restarted, the battery display is
                        // cleared and the start-command flag is set back to true, which lets the
                        // quick-scan tab open its activity again.
                        MainMenuActivity.reStartCommChannel();
                        setWifiStatus("Lost Connection");
                        setBatteryStatus("");
                        Constants.setSendStartCommand(true);
                        break;

                    case "Connected":
                        // After reconnecting, the wifi name is shown again and the battery level
                        // is requested anew.
                        setWifiStatus(Constants.getWifiName(getApplicationContext()));
                        getBatteryLevel();
                        break;
                }

            }
        });
    }
    /**
     * Overridden with an empty body, so the back button does not leave this screen; navigation
     * goes through the bottom bar.
     */
    @Override
    public void onBackPressed() {
    }
}
