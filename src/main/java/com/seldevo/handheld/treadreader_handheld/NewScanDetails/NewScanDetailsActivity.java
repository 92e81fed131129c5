/*
 * Lets the user choose a scan direction and a tyre position before a scan, and keeps both in a
 * private SharedPreferences file so the choices survive restarts. The direction is drawn and
 * stored here as an enum ordinal: 0 for anticlockwise, 1 for clockwise. The tyre position is
 * picked in TyreLocationFragment and reported back through onFragmentInteraction, which saves its
 * ordinal under the shared location key. The bottom bar and the confirm button only start other
 * activities.
 */
package com.seldevo.handheld.treadreader_handheld.NewScanDetails;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.seldevo.handheld.treadreader_handheld.LiveScan.QuickScanActivity;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.BaseActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;

public class NewScanDetailsActivity extends BaseActivity  implements TyreLocationFragment.OnFragmentInteractionListener {

    /**
     * The file name and both keys are public so that TyreLocationFragment reads the same stored
     * values that this activity writes.
     */
    public static final String TYRE_DETAILS_PREFERENCES = "tyreDirectionPreferences";
    public static final String directionKey = "directionKey";
    public static final String locationKey = "locationKey";

    SharedPreferences tyreDirectionPreferences;

    ImageView ClockWise_imageSource;
    ImageView AntiClockWise_imageSource;
    ImageView cameraImage;

    Button directionButton;
    Button confirmBtn;

    /**
     * Int copy of currentScanDir, written only by DisplayScanDirection.
     */
    private int scanDirection = 0; //clockwise=1, anticlockwise=0
    private TyreLocationFragment.TyreLocation currentTyreLoc = TyreLocationFragment.TyreLocation.FrontLeft;

    private BottomBar bottomBar;

    @Override
    public void onFragmentInteraction(TyreLocationFragment.TyreLocation currentTyreLoc) {
        this.currentTyreLoc = currentTyreLoc;
        Log.d("Location", Integer.toString(currentTyreLoc.ordinal()));
        tyreDirectionPreferences
                .edit()
                .putInt(locationKey, currentTyreLoc.ordinal())
                .apply();
    }

    /**
     * Ordinals are what get stored, so the order of these constants fixes what a saved 0 or 1
     * means.
     */
    public enum ScanDirection {
        AntiClockWise,
        ClockWise,
    }

    private ScanDirection currentScanDir = ScanDirection.ClockWise;

    /**
     * Dereferences both rotation image views, so it can run only after onCreate has looked them
     * up.
     */
    private void DisplayScanDirection(){
        switch (currentScanDir){
            case ClockWise:{
                AntiClockWise_imageSource.setImageResource(R.drawable.ic_unselected_left_rotation);
                ClockWise_imageSource.setImageResource(R.drawable.ic_selected_right_rotation);
                scanDirection = 1;
            }
            break;
            case AntiClockWise:{
                AntiClockWise_imageSource.setImageResource(R.drawable.ic_selected_left_rotation);
                ClockWise_imageSource.setImageResource(R.drawable.ic_unselected_right_rotation);
                scanDirection = 0;
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_scan_details);

        cameraImage = (ImageView) findViewById(R.id.newscan_carreg_imgview);
        ClockWise_imageSource = (ImageView) findViewById(R.id.newscan_direction_cloclwiseimg);
        AntiClockWise_imageSource = (ImageView) findViewById(R.id.newscan_direction_anticloclwiseimg);
        bottomBar = (BottomBar) findViewById(R.id.bottomBar);

        directionButton = (Button) findViewById(R.id.btn_scan_direction);
        confirmBtn = (Button) findViewById(R.id.scan_details_confirm_btn);

        tyreDirectionPreferences = getSharedPreferences(TYRE_DETAILS_PREFERENCES, Context.MODE_PRIVATE);

        //load wheel direction
        currentScanDir = ScanDirection.values()[tyreDirectionPreferences.getInt(directionKey, 0)];
        // The stored ordinal replaces the ClockWise initializer, and with nothing saved the
        // default 0 selects AntiClockWise. For example, a saved 1 gives values()[1], ClockWise, so
        // the right rotation image is drawn selected and scanDirection becomes 1.
        DisplayScanDirection();

        //load tyre location
        currentTyreLoc = TyreLocationFragment.TyreLocation.values()[tyreDirectionPreferences.getInt(locationKey, 0)];

        // The scan car, single scan and history tabs start CameraActivity, QuickScanActivity or
        // ScanHistoryActivity on top of this screen; the settings tab, set as the default, matches
        // no branch and does nothing.
        bottomBar.setDefaultTab(R.id.tab_settings);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                if(tabId == R.id.tab_scan_car){
                    Intent intent = new Intent(NewScanDetailsActivity.this, CameraActivity.class);
                    startActivity(intent);
                }
                else if(tabId == R.id.tab_single_scan){
                    Intent intent = new Intent(NewScanDetailsActivity.this, QuickScanActivity.class);
                    startActivity(intent);
                }
                else if(tabId == R.id.tab_scan_history){
                    Intent intent = new Intent(NewScanDetailsActivity.this, ScanHistoryActivity.class);
                    startActivity(intent);
                }
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewScanDetailsActivity.this, NewSettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Updates the state and images first, then saves 1, the ClockWise ordinal, which is the value
     * onCreate reads back to restore the choice.
     */
    public void onClicked_DirectionClockWise(View v){
        currentScanDir = ScanDirection.ClockWise;
        DisplayScanDirection();
        tyreDirectionPreferences
                .edit()
                .putInt(directionKey, 1)
                .apply();
    }

    /**
     * Mirrors the clockwise handler but saves 0, the AntiClockWise ordinal.
     */
    public void onClicked_DirectionAntiClockWise(View v){
        currentScanDir = ScanDirection.AntiClockWise;
        DisplayScanDirection();
        tyreDirectionPreferences
                .edit()
                .putInt(directionKey, 0)
                .apply();
    }
}
