/*
 * Runs the quick-scan screen on top of LiveScanActivity. Init adds a QuickScanDecisionFragment to
 * container4, opens a folder named "QuickScan" plus a timestamp, and starts at the front-right
 * tyre with the car image showing. The fragment reports New Scan and rescan clicks back through
 * the interfaces implemented here, and these switch between the status list, the results and the
 * car image using showDecision and the inherited show methods. The bottom bar is wired up two
 * seconds after creation. Every tab but the current one opens another activity only when
 * Constants.getSendStartCommand() reports true.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.XWalkViewFragment;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory.ScanHistoryActivity;

public class QuickScanActivity extends LiveScanActivity implements QuickScanDecisionFragment.OnQuickLiveScanFragmentInteractionListener, LiveScanTyreLocationFragment.OnFragmentInteractionListener, XWalkViewFragment.RenderComplete, QuickScanDecisionFragment.QuickManageDisplay {

    /**
     * Created in Init and added to container4; the fragment talks back to this activity through
     * the implemented interfaces, not through this field.
     */
    private QuickScanDecisionFragment liveDecisionFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init looks up container views through showDecision, so it must follow super.onCreate,
        // where the layout is set, since this class never sets one itself.
        Init();
        super.setDetails("QuickScan", "Press New Scan!");

        //Show the spacer and hide container6
        ((Space) findViewById(R.id.tyre_loc_space_imitator)).setVisibility(View.VISIBLE);

        ((FrameLayout) findViewById(R.id.container6)).setVisibility(View.GONE);

        // The bar starts disabled on the single-scan tab, and no listeners exist yet, so taps in
        // the first two seconds do nothing.
        final BottomBar bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        bottomBar.setClickable(false);
        bottomBar.setEnabled(false);
        bottomBar.setDefaultTab(R.id.tab_single_scan);
        //enable the bottom bar and its listeners after a short delay
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sleeping on a background thread keeps the UI thread free; an interrupt only
                    // prints the trace, and the bar is then enabled early.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Enabling views and attaching listeners has to happen on the UI thread, hence
                // runOnUiThread after the delay.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomBar.setClickable(true);
                        bottomBar.setEnabled(true);

                        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
                            @Override
                            public void onTabSelected(@IdRes int tabId) {
                                // Every destination tab is gated by
                                // Constants.getSendStartCommand(); for example, tapping history
                                // before any scan has started shows the "perform a scan first"
                                // toast and stays on this screen.
                                if (tabId == R.id.tab_scan_car) {
                                    if (Constants.getSendStartCommand()) {
                                        Intent intent = new Intent(QuickScanActivity.this, CameraActivity.class);
                                        QuickScanActivity.this.startActivity(intent);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_LONG).show();
                                    }
                                } else if (tabId == R.id.tab_single_scan) {
                                    // already on this screen
                                } else {
                                    if (tabId == R.id.tab_scan_history) {
                                        if (Constants.getSendStartCommand()) {
                                            Intent intent = new Intent(QuickScanActivity.this, ScanHistoryActivity.class);
                                            QuickScanActivity.this.startActivity(intent);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // Any tab id other than the car, single-scan and history
                                        // tabs falls through to the settings activity.
                                        if (Constants.getSendStartCommand()) {
                                            Intent intent = new Intent(QuickScanActivity.this, NewSettingsActivity.class);
                                            QuickScanActivity.this.startActivity(intent);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        });

                        // Reselecting repeats the same navigation as selecting, so tapping an
                        // already highlighted tab still opens its activity.
                        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
                            @Override
                            public void onTabReSelected(@IdRes int tabId) {
                                if (tabId == R.id.tab_scan_car) {
                                    if (Constants.getSendStartCommand()) {
                                        Intent intent = new Intent(QuickScanActivity.this, CameraActivity.class);
                                        QuickScanActivity.this.startActivity(intent);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (tabId == R.id.tab_single_scan) {
                                    // already on this screen
                                } else {
                                    if (tabId == R.id.tab_scan_history) {
                                        if (Constants.getSendStartCommand()) {
                                            Intent intent = new Intent(QuickScanActivity.this, ScanHistoryActivity.class);
                                            QuickScanActivity.this.startActivity(intent);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        if (Constants.getSendStartCommand()) {
                                            Intent intent = new Intent(QuickScanActivity.this, NewSettingsActivity.class);
                                            QuickScanActivity.this.startActivity(intent);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Please perform a scan first", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
        thread.start();
    }

    private void Init() {
        regNumStr = null;
        liveDecisionFrag = QuickScanDecisionFragment.newInstance("4", "5");
        addLiveDecisionFragment();
        // Starts with container5's car image showing and container4 invisible (see showDecision).
        showDecision(false);
        // Called only for its side effect; the returned instance is discarded before getDateTime
        // is used.
        Constants.getInstance();
        String fileName = "QuickScan";
        // The timestamp suffix gives sessions started at different times separate folders.
        Initialize_RscvingFolder(fileName + Constants.getDateTime(), false);
        // Matches the front-right car drawable that showDecision(false) sets as the background.
        currentTyreLoc = "FrontRight";
    }

    /**
     * Ignores both arguments, so currentTyreLoc keeps the value Init gave it.
     */
    protected void ChangeTyreLoc(String tyreLoc, String[] tyreLocs) {
        //no-op
    }

    //inside container4
    private void addLiveDecisionFragment() {
        // commit only schedules the transaction, so the fragment's views are not in place yet when
        // Init goes on.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container4, liveDecisionFrag);
        transaction.commit();
    }

    /**
     * Empty override: pressing back on this screen neither finishes the activity nor navigates
     * anywhere.
     */
    @Override
    public void onBackPressed() {

    }

    //QuickScanDecisionFragment
    @Override
    public void showDecision(boolean show) {
        FrameLayout container4Layout = (FrameLayout) findViewById(R.id.container4);
        FrameLayout container5Layout = (FrameLayout) findViewById(R.id.container5);
        FrameLayout container6Layout = (FrameLayout) findViewById(R.id.container6);
        // containerLayout is null-checked below, but the three FrameLayouts are not, so they must
        // exist in the layout.
        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.container);

        if (show) {
            container4Layout.setVisibility(View.VISIBLE);
            container6Layout.setVisibility(View.GONE);
            container5Layout.setVisibility(View.GONE);
            //set background
            if (containerLayout != null) {
                containerLayout.setBackgroundResource(R.color.colorPrimary);
            }//end if
        } else {
            if (containerLayout != null) {
                //show view car image
                container5Layout.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps container4's space in the layout. container6 is
                // not touched here and stays as onCreate left it.
                container4Layout.setVisibility(View.INVISIBLE);
                // The background is always the front-right picture, whatever tyre location is
                // current.
                containerLayout.setBackground(getResources().getDrawable(R.drawable.scanning_page___car_front_right));
            }//end if
        }//end if
    }

    @Override
    protected void networkReconnected() {
        setListStatus("Please,\nScan Tyre");
    }

    //Tyre location select
    @Override
    public void onFragmentInteraction(LiveScanTyreLocationFragment.TyreLocation currentTyreLoc) {
        //make list fragment visible
        ShowStatusFragment();
        //hide results!
        showResults(false);

        String tyreLocStr = super.getTyreString(currentTyreLoc);

        listFrag.setStatus(tyreLocStr);
        //Show car image
        showDecision(false);
    }


    @Override
    public void onFragmentInteraction_imageDisplay(String mobileImageFileName) {
        callFromCPP2(mobileImageFileName);
    }

    /**
     * user clicked "New Scan"
     */
    @Override
    public void onQuickLiveScanFragmentInteraction_NewScan() {
        // Reached from the fragment's New Scan button after onRescanClick has already hidden the
        // results. The status list is shown with a prompt, then the car image replaces the
        // decision view.
        ShowStatusFragment();
        setListStatus("Please, scan the tyre!");

        showDecision(false);

    }

    /**
     * Empty: the exit button has no effect here, unlike RealQuickScanActivity, which finishes.
     */
    @Override
    public void onQuickLiveScanFragmentInteraction_ExitScan() {
    }

    @Override
    public void renderComplete() {

    }

    @Override
    public void onRescanClick() {
        // Runs first on a New Scan click, so old results are gone before the new prompt appears.
        showResults(false);
    }
}
