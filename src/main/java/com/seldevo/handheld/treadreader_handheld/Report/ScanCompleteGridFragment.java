/*
 * Shows the four tyres of a finished scan as a tappable grid, where tapping a cell starts a rescan
 * of that tyre. onCreateView reads the host intent's parcelled tyres into three four-slot arrays:
 * depth text, warning code and season code. Each onResume then turns those arrays, plus the images
 * and tyre labels from ReportStaticModels, into list models for a fresh ReportGridAdapter. The
 * tyre fields are static, so all instances of the fragment write to the same four references.
 * Tapping cells 0 to 3 opens RealLiveScanActivity in rescan mode at that tyre.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre;
import com.seldevo.handheld.treadreader_handheld.LiveScan.RealLiveScanActivity;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.Adapter.ReportGridAdapter;

import java.util.ArrayList;

public class ScanCompleteGridFragment extends Fragment {
    GridView grid;
    private int historyPosition;
    private boolean isHistory;

    /**
     * Holds the intent's "tyreSeason" extra, which is passed unchanged to every list model next to
     * each tyre's own season code.
     */
    boolean tyreSeason;

    String[] scanImagesLocation = new String[4];

    /**
     * Each instance fills these from its own intent, so a slot without a tyre stays empty. The
     * slots are 0 front-left, 1 front-right, 2 rear-left, 3 rear-right, as filled in getExtras.
     */
    private final String[] treadDepths = new String[4];
    /**
     * Holds the warning code for each slot; a slot whose tyre is missing keeps the int default 0.
     */
    private final int[] treadWarningCodes = new int[4];
    /**
     * Holds the season code for each slot, indexed like treadDepths; this is also 0 when the tyre
     * is missing.
     */
    private final int[] tyreSeasons = new int[4];

    /**
     * These are static, so they hold whatever the most recent getExtras call read in any instance,
     * including null for a tyre absent from that intent.
     */
    private static Tyre rrTyre;
    private static Tyre rlTyre;
    private static Tyre flTyre;
    private static Tyre frTyre;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view;
        view = inflater.inflate(R.layout.scan_complete_grid_fragment, container, false);

        grid = (GridView) view.findViewById(R.id.scan_complete_grid);

        // This must run before onResume builds the grid from the arrays. The fragment
        // lifecycle calls onCreateView first.
        getExtras();
        return view;
    }

    /**
     * Builds one list model for each entry of ReportStaticModels.tyreNo, pairing label i with
     * image i and with slot i of the three arrays. It also installs the grid's click listener.
     */
    private ArrayList<Report_ListModel> createDataSource(boolean tyreSeason) {
        ArrayList<Report_ListModel> items = new ArrayList<Report_ListModel>();

        int index = 0;
        for (String depth : treadDepths) {
            new Report_ListModel().setTreadDepths(depth);
        }
        for (int warningCode : treadWarningCodes) {
            new Report_ListModel().setTreadWarning(warningCode);
        }
        // Image i is paired with slot i of the arrays, so the images must come in the same slot
        // order.
        Bitmap[] images = ReportStaticModels.currentImages();
        for (; index < ReportStaticModels.tyreNo.length; index++) {
            try {
                // Narrows the padding inside the depth text: a run of seven spaces becomes two,
                // and a double quote followed by three spaces becomes two spaces, dropping the
                // quote.
                treadDepths[index] = treadDepths[index].replace("       ", "  ");
                treadDepths[index] = treadDepths[index].replace("\"   ", "  ");
            } catch (NullPointerException e) {
                e.printStackTrace();
                treadDepths[index] = ""; //If no scans are taken set to empty not null
            }

            Report_ListModel item = new Report_ListModel(ReportStaticModels.tyreNo[index], images[index], treadDepths[index], (treadWarningCodes[index]), tyreSeason, tyreSeasons[index]);
            items.add(item);
        }

        // The listener is replaced each time the data source is rebuilt. Positions 0 to 3 are
        // handled; any other position does nothing.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Log.d("GridView", "POS0");
                    // Each branch passes the tapped position as the starting tyre and the report's
                    // licence plate to the live scan.
                    Intent intent = new Intent(getActivity(), RealLiveScanActivity.class);
                    intent.putExtra("Rescan", true);
                    intent.putExtra("StartTyreExtras", position);
                    intent.putExtra("RegNumExtras", ReportActivity.passedLicensePlate);
                    startActivity(intent);
                } else if (position == 1) {
                    Log.d("GridView", "POS1");
                    Intent intent = new Intent(getActivity(), RealLiveScanActivity.class);
                    intent.putExtra("Rescan", true);
                    intent.putExtra("StartTyreExtras", position);
                    intent.putExtra("RegNumExtras", ReportActivity.passedLicensePlate);
                    startActivity(intent);
                } else if (position == 2) {
                    Log.d("GridView", "POS2");
                    Intent intent = new Intent(getActivity(), RealLiveScanActivity.class);
                    intent.putExtra("Rescan", true);
                    intent.putExtra("StartTyreExtras", position);
                    intent.putExtra("RegNumExtras", ReportActivity.passedLicensePlate);
                    startActivity(intent);
                } else if (position == 3) {

                    Log.d("GridView", "POS3");
                    Intent intent = new Intent(getActivity(), RealLiveScanActivity.class);
                    intent.putExtra("Rescan", true);
                    intent.putExtra("StartTyreExtras", position);
                    intent.putExtra("RegNumExtras", ReportActivity.passedLicensePlate);
                    startActivity(intent);
                }
            }
        });
        return items;
    }


    /**
     * The "tyreSeason" value is read through getExtras() directly, so the intent must carry extras
     * for this call to succeed.
     */
    private void getExtras() {
        Intent intent = getActivity().getIntent();
        tyreSeason = intent.getExtras().getBoolean("tyreSeason");

        // This defaults to false when the extra is absent.
        isHistory = intent.getBooleanExtra("history", false);
        flTyre = intent.getParcelableExtra("flTyre");
        rlTyre = intent.getParcelableExtra("rlTyre");
        rrTyre = intent.getParcelableExtra("rrTyre");
        frTyre = intent.getParcelableExtra("frTyre");
        // A tyre missing from the intent leaves its slot empty. Depths are shown in the report's
        // unit, as its PDF prints them.
        ReportActivity report = (ReportActivity) getActivity();
        if (flTyre != null) {
            treadDepths[0] = report.getLocalisedDepths(flTyre);
            treadWarningCodes[0] = flTyre.getWarning();
            tyreSeasons[0] = flTyre.getSeason();
        }
        if (frTyre != null) {
            treadDepths[1] = report.getLocalisedDepths(frTyre);
            treadWarningCodes[1] = frTyre.getWarning();
            tyreSeasons[1] = frTyre.getSeason();
        }
        if (rlTyre != null) {
            treadDepths[2] = report.getLocalisedDepths(rlTyre);
            treadWarningCodes[2] = rlTyre.getWarning();
            tyreSeasons[2] = rlTyre.getSeason();
        }
        if (rrTyre != null) {
            treadDepths[3] = report.getLocalisedDepths(rrTyre);
            treadWarningCodes[3] = rrTyre.getWarning();
            tyreSeasons[3] = rrTyre.getSeason();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume from the arrays.
        ReportGridAdapter adapter = new ReportGridAdapter(getActivity(), createDataSource(tyreSeason));
        // createDataSource rewrites treadDepths in place, so on a second resume the spacing is
        // already narrowed and the replacements change nothing.
        grid.setAdapter(adapter);
    }
}
