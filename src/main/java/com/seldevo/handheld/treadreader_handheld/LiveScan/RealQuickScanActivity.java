/*
 * Runs a quick scan that shows only the decision fragment in container4 and reuses one "Temp"
 * folder, emptied at startup. New Scan hides results and prompts for a tyre scan, the exit button
 * finishes the activity, and back opens CameraActivity.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.R;

public class RealQuickScanActivity extends LiveScanActivity implements QuickScanDecisionFragment.OnQuickLiveScanFragmentInteractionListener, QuickScanDecisionFragment.QuickManageDisplay {
    QuickScanDecisionFragment quickDecisionFrag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setDetails is called before super.onCreate here, the reverse of the order in
        // QuickScanActivity.
        super.setDetails("", "Press New Scan!");
        super.onCreate(savedInstanceState);
        Init();
    }

    public void Init() {
        quickDecisionFrag = QuickScanDecisionFragment.newInstance("4", "5");
        addLiveDecisionFragment();
        showDecision(true);//only live decision fragment
        //quick scan uses a single folder named "Temp".
        Initialize_RscvingFolder("Temp", false);

        // The Temp folder is flushed right after it is initialized, so files from an earlier quick
        // scan are not carried into this one.
        Delete_RscvingFolder(false);//flush
    }

    //inside container4
    public void addLiveDecisionFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container4, quickDecisionFrag);
        transaction.commit();
    }


    //QuickScanDecisionFragment
    @Override
    public void showDecision(boolean show) {
        FrameLayout container4Layout = (FrameLayout) findViewById(R.id.container4);
        if (show) {
            container4Layout.setVisibility(View.VISIBLE);
        } else {
            // GONE, so the hidden container takes no space; the other containers are untouched.
            container4Layout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void networkReconnected() {
        setListStatus("Please, scan the tyre!");

    }

    /**
     * user clicked "New Scan"
     */
    @Override
    public void onQuickLiveScanFragmentInteraction_NewScan() {
        // Results are hidden here as well as in onRescanClick, so a New Scan reached through
        // nextScan, which skips that call, still clears them.
        showResults(false);
        ShowStatusFragment();
        setListStatus("Please, scan the tyre!");
    }

    @Override
    public void onRescanClick() {
        showResults(false);
    }

    @Override
    public void onQuickLiveScanFragmentInteraction_ExitScan() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish this activity; it starts CameraActivity on top of it.
        startActivity(new Intent(this, CameraActivity.class));
    }

}
