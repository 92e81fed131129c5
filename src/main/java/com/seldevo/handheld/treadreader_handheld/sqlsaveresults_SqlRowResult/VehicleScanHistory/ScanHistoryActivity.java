/*
 * Shows stored vehicle scans in a RecyclerView, loaded through SqlResults, and lets the user
 * narrow them by registration number. onCreate must create sqlClass before building the list,
 * because InitializeMainMenuList loads from it and creates mAdapter, which later searches and the
 * delete callback reuse. Searches swap new data into that same adapter and fall back to every scan
 * when nothing matches. A bottom bar opens the other screens. The hardware back button is ignored,
 * but the toolbar's home button still goes back.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.seldevo.handheld.treadreader_handheld.LiveScan.QuickScanActivity;
import com.seldevo.handheld.treadreader_handheld.LiveScan.Tabs.CameraActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.BaseActivity;
import com.seldevo.handheld.treadreader_handheld.MainMenu.MainMenuActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Settings.Activity.NewSettingsActivity;
import com.seldevo.handheld.treadreader_handheld.Utils.Constants;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.SqlResults;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.WarningDialogFragment;

import java.util.List;

public class ScanHistoryActivity extends BaseActivity implements WarningDialogFragment.WarningDialogListener {

    /**
     * Created in InitializeMainMenuList and reused after that. setAdapterShowAll, setAdapterByReg
     * and onDialogDeleteClick all assume it already exists.
     */
    private VehicleHistory_ListAdapter mAdapter;
    /**
     * Created by InitializeResultsDB; every list load on this screen goes through it.
     */
    private SqlResults sqlClass;
    public static String SWITCH_SETTINGS = "SWITCH_SETTINGS";
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_history);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Read once and passed to setWifiStatus at creation; onResume does not refresh it.
        String wifiName = Constants.getWifiName(this);
        setWifiStatus(wifiName);

        this.mRecyclerView = (RecyclerView) this.findViewById(R.id.mainmenu_recycler_view);
        Button butSearchReg = (Button) this.findViewById(R.id.butSearchByReg);

        // Declared final so the anonymous click listener below can read it.
        final EditText regNumText = (EditText) findViewById(R.id.editRegNum);

        // This order is required: InitializeMainMenuList reads sqlClass, and the log line below
        // reads the mAdapter that InitializeMainMenuList creates.
        InitializeResultsDB();
        InitializeMainMenuList();

        initialiseBottomBar();

        Log.d("HistoryAdapter", Integer.toString(mAdapter.getItemCount()));

        butSearchReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper-cased before searching, so "ab12" and "AB12" run the same query. Passing
                // true selects the pattern query.
                String regNumString = regNumText.getText().toString().toUpperCase();
                setAdapterByReg(regNumString, true);
            }
        });

        regNumText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The static MainMenuActivity.sys is handed this activity through ChangeContext on every
        // resume, and the step is skipped while sys is null.
        if (MainMenuActivity.sys != null) {
            MainMenuActivity.sys.ChangeContext(this);
        }

        getBatteryLevel();
    }


    private void initialiseBottomBar() {
        BottomBar bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        // Marks the history tab as selected. Choosing it again does nothing, and any tab id other
        // than the three checked opens the settings screen.
        bottomBar.setDefaultTab(R.id.tab_scan_history);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                Intent intent;
                if (tabId == R.id.tab_scan_car) {
                    intent = new Intent(ScanHistoryActivity.this,
                            CameraActivity.class);
                    startActivity(intent);
                } else if (tabId == R.id.tab_single_scan) {
                    intent = new Intent(ScanHistoryActivity.this,
                            QuickScanActivity.class);
                    startActivity(intent);
                } else if (tabId == R.id.tab_scan_history) {

                } else {
                    intent = new Intent(ScanHistoryActivity.this,
                            NewSettingsActivity.class);
                    startActivity(intent);
                }
            }
        });
    }


    void refreshItems() {
        // Load items
        InitializeMainMenuList();

        // Load complete
        onItemsLoadComplete();
    }

    void onItemsLoadComplete() {
    }

    /*
          SIGNIFICANCE: Upon press of the back button within the Title Action Bar, go back to the previous screen.
        */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls the superclass back handling directly, which bypasses this class's
                // onBackPressed override that ignores the hardware button.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Disable the hardware back button on this screen
    }


    /**
     * Creates the SqlResults helper for this activity and calls InitCurrentScan before any list is
     * loaded.
     */
    private void InitializeResultsDB() {
        sqlClass = new SqlResults(this);
        sqlClass.InitCurrentScan("");
    }

    private void InitializeMainMenuList() {
        //RECYCLERVIEW
        //Setup our Recycler View, a graphical list that will be used to display the vehicle scan history.
        mRecyclerView.setHasFixedSize(true);
        /*
        SIGNIFICANCE: The List Layout Manager's job is to fill the content of the list.
            Reverse layout stacked from the end shows the list in reverse order.
             */

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        this.mRecyclerView.setLayoutManager(mLayoutManager);

        // On first display, all scans come from the no-argument query.
        List<VehicleScan> sqlResults = sqlClass.LoadVehicleScanSqlByRegNumber();

        mAdapter = new VehicleHistory_ListAdapter(sqlResults, this);

        mAdapter.setOnItemClickListener(new VehicleHistory_ListAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
            }

            @Override
            public void onItemLongClick(int position, View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

        //FINALLY! Time to finish off by basing the recycler view adapter to our new list Adapater.
        this.mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Reloads every scan into the existing adapter, then reattaches the adapter to the
     * RecyclerView.
     */
    public void setAdapterShowAll() {
        List<VehicleScan> sqlResults = sqlClass.LoadVehicleScanSqlByRegNumber();
        mAdapter.ChangeListAdapter(sqlResults);
        mRecyclerView.setAdapter(mAdapter);
        Log.d("History screen", "help!");
    }

    /**
     * strict selects the pattern query over the exact registration query; the search button always
     * passes true.
     */
    private void setAdapterByReg(String regNum, boolean strict) {
        List<VehicleScan> sqlResults;
        if (strict)
            sqlResults = sqlClass.LoadVehicleScanSqlByRegNumber_Pattern(regNum);
        else
            sqlResults = sqlClass.LoadVehicleScanSqlByRegNumber(regNum);

        // Show all scans when nothing matches
        if (sqlResults.size() == 0) {
            sqlResults = sqlClass.LoadVehicleScanSqlByRegNumber();
        }

        mAdapter.ChangeListAdapter(sqlResults);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDialogDeleteClick(DialogFragment dialog) {
        mAdapter.clearData();
    }
}
