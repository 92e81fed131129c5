/*
 * Shows the result of a scan as four rows, one per tyre. Each row combines a tyre label and the
 * current scan image from ReportStaticModels with the tread depths passed to the host activity in
 * its intent extras. The edit button opens ConfirmDetailsFragment through ReportActivity, and the
 * done button sends a print job built by ReportActivity's MyPrintDocumentAdapter. Both buttons
 * cast the host to ReportActivity, so the fragment works only inside that activity.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.print.PrintManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldevo.handheld.treadreader_handheld.R;

import java.util.ArrayList;

public class ScanCompleteFragment extends Fragment {
    RecyclerView scansList;
    FloatingActionButton doneFab, editFab;
    String flDepths, frDepths, rlDepths, rrDepths;
    /**
     * Depths per tyre in FL, FR, RL, RR order, filled from the intent extras in onCreateView.
     */
    String[] treadDepths = new String[4];
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scan_complete, container, false);

        scansList = (RecyclerView) v.findViewById(R.id.scan_list);
        doneFab = (FloatingActionButton) v.findViewById(R.id.done_fab);
        editFab = (FloatingActionButton) v.findViewById(R.id.edit_fab);

        Intent intent = getActivity().getIntent();
        // The extras are looked up by key, so the order of these reads does not matter; the array
        // positions set below decide the row order.
        flDepths = intent.getExtras().getString("flDepths");
        rlDepths = intent.getExtras().getString("rlDepths");
        rrDepths = intent.getExtras().getString("rrDepths");
        frDepths = intent.getExtras().getString("frDepths");

        // The order is FL, FR, RL, RR, as in tyreNo. The row at index i pairs treadDepths[i] with
        // tyreNo[i].
        treadDepths[0] = flDepths;
        treadDepths[1] = frDepths;
        treadDepths[2] = rlDepths;
        treadDepths[3] = rrDepths;
        Log.d("ScanComplete", frDepths);

        scansList.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        scansList.setLayoutManager(layoutManager);
        scansList.setItemAnimator(new DefaultItemAnimator());
        ArrayList<Report_ListModel> models = new ArrayList<>();

        for (int i = 0; i < treadDepths.length; i++) {
            Report_ListModel model = new Report_ListModel();
            model.setTreadDepths(treadDepths[i]);
        }

        // tyreNo, the scan images and treadDepths are indexed together, so all three must have the
        // same length (4).
        Bitmap[] images = ReportStaticModels.currentImages();
        // Images are read at this point, so a scan replaced since the last display shows up. A
        // recycled or missing scan gives that row a null image.
        for (int i = 0; i < ReportStaticModels.tyreNo.length; i++) {
            // Uses the three-argument constructor, so rows carry no warning level or season.
            Report_ListModel model = new Report_ListModel(ReportStaticModels.tyreNo[i], images[i], treadDepths[i]);
            models.add(model);

        }
        RecyclerView.Adapter adapter = new Report_ListAdapter(models);
        scansList.setAdapter(adapter);

        editFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ReportActivity)getActivity()).openFragment(new ConfirmDetailsFragment(), "confirmDetailsFragment");
            }
        });

        doneFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                // The job name is the app name followed by " Document". Passing null attributes
                // leaves page size and the other print settings at their defaults.
                printManager.print(getString(R.string.app_name) + " Document", ((ReportActivity) getActivity()).new MyPrintDocumentAdapter(getActivity()), null);
            }
        });
        return v;
    }

}
