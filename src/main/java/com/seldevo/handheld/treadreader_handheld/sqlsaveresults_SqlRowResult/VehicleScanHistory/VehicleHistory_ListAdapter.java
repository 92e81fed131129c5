/*
 * Shows saved vehicle scans as rows of a RecyclerView list and opens the report screen for a
 * tapped row. Each row shows the registration, the scan time, the lowest of the vehicle's minimum
 * readings, and four tyre icons coloured by each tyre's own minimum tread. A tap builds an Intent
 * for ReportActivity. For every tyre position that has a TyreScan, it loads the scan image and
 * photo into the static Bitmaps holder and attaches a Tyre extra, then adds the registration and a
 * history flag before starting the activity. A long press goes to a listener shared by all adapter
 * instances, so setOnItemClickListener must be called first.
 */
package com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.VehicleScanHistory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.LiveScan.Objects.Tyre;
import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.Bitmaps;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivity;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;
import com.seldevo.handheld.treadreader_handheld.Utils.Primitives;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Tyre.TyreScan;
import com.seldevo.handheld.treadreader_handheld.sqlsaveresults_SqlRowResult.Vehicle.VehicleScan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VehicleHistory_ListAdapter extends RecyclerView.Adapter<VehicleHistory_ListAdapter.ViewHolder> {
    /**
     * Holds the caller's list by reference, so add, remove and clearData change that same list.
     */
    private List<VehicleScan> mDataset;
    /**
     * Static, so the listener set on one adapter is used by the view holders of every adapter
     * instance; onLongClick needs it to be set.
     */
    private static ClickListener clickListener;
    /**
     * Static and replaced by each constructor call, so view holder clicks start the report from
     * whichever context was passed last.
     */
    static Context context;

    /**
     * Only replaces the list reference and sends no change notification to the RecyclerView.
     */
    public void ChangeListAdapter(List<VehicleScan> dataset) {
        this.mDataset = dataset;
    }

    public VehicleHistory_ListAdapter(List<VehicleScan> vehicleScanArray, Context cntx) {
        this.ChangeListAdapter(vehicleScanArray);
        context = cntx;
    }

    /**
     * Inserts into the backing list and reports one new row at position; position must lie between
     * 0 and the current size.
     */
    public void add(int position, VehicleScan item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The item must be in the list, because indexOf returns -1 otherwise and remove(-1) throws.
     * After removal, the rows from position on are also marked changed so their bound positions
     * are refreshed.
     */
    public void remove(VehicleScan item) {
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mDataset.size());
    }

    /**
     * Removes the first element size times, which empties the list, then sends one range
     * notification covering every removed row; an empty list sends nothing.
     */
    public void clearData() {
        int size = this.mDataset.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                this.mDataset.remove(0);
            }
            this.notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        VehicleHistory_ListAdapter.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vi = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_scan_history, parent, false);
        return new ViewHolder(vi);
    }

    //Parses the strings into doubles; null or empty entries become 0.0, unparsable ones are skipped
    private ArrayList<Double> getDoubleArray(ArrayList<String> stringList) {
        ArrayList<Double> doubleList = new ArrayList<>();

            // For example ["3.2", "", "abc", "2.5"] gives [3.2, 0.0, 2.5], so the result can be
            // shorter than the input.
            for (String str : stringList) {
                try {
                    if (str != null && !str.isEmpty()) {

                        double val = Double.parseDouble(str);
                        doubleList.add(val);
                    } else {
                        doubleList.add(0.0);
                    }
                } catch (NumberFormatException e) {
                    Log.w("NumberFormat", "Parsing failed! " + str + " can not be an double");
                }
            }
            return doubleList;
    }

    /**
     * Maps a tread depth to a tyre icon: below 1.6 red, from 1.6 up to below 3 amber, 3 and above
     * green; for example 2.0 is amber and 3.0 is green.
     */
    private Drawable getBackground(double stringResult) {
        if (stringResult < 1.6) {
            return AppApplication.getContext().getDrawable(R.drawable.ic_red_tyre);
        } else if (stringResult < 3) {
            return AppApplication.getContext().getDrawable(R.drawable.ic_amber_tyre);
        }
        return AppApplication.getContext().getDrawable(R.drawable.ic_green_tyre);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final VehicleScan vehCurrent = mDataset.get(position);
        final String _reg_num = vehCurrent.getTyreRegNum();
        final String _scan_time = vehCurrent.getScanTime();
        vehCurrent.getMinResults();
        Log.d("HISTORY", Arrays.toString(vehCurrent.getMinResults().toArray()));

        List<String> resultsmin = vehCurrent.getMinResults();

        // Copied into an ArrayList because getDoubleArray takes that type.
        ArrayList<String> arr = new ArrayList<>(resultsmin.size());
        arr.addAll(resultsmin);

        ArrayList<Double> tyreArr = getDoubleArray(arr);

        // Unboxed into a primitive array for Primitives.min; its length matches the parsed list,
        // which is shorter than the stored list when entries were skipped.
        final double[] vehtyreScan = new double[tyreArr.size()];
        for(int i =0; i<vehtyreScan.length; i++)
        {
            vehtyreScan[i] = tyreArr.get(i);
        }

        Log.d("History", Arrays.toString(vehtyreScan));

        // Because empty entries parse as 0.0, a vehicle with readings ["3.2", "", "2.5"] shows 0.0
        // as its lowest result.
        double results = Primitives.min(vehtyreScan);
        holder.txtRegNum.setText(_reg_num);
        holder.txtScanTime.setText(_scan_time);
        holder.txtLowestResult.setText(Double.toString(results));

        // Slot i shows the tyre at position i, in the order front left, rear left, rear right,
        // front right. Slots whose tyre is missing are not touched.
        String[] slotPositions = {"front_left", "rear_left", "rear_right", "front_right"};
        for (int i = 0; i < 4; i++ ) {
            TyreScan slotTyre = vehCurrent.getTyreScan(slotPositions[i]);
            if (slotTyre != null) {
                String result = slotTyre._minResult;
                if (result != null && !result.isEmpty()) {
                    // Throws NumberFormatException if the tyre's stored minimum is non-empty but
                    // not a number; a null or empty minimum clears the icon instead.
                    holder.butResult[i].setImageDrawable(getBackground(Double.parseDouble(result)));
                } else {
                    holder.butResult[i].setImageDrawable(null);
                }
            }
        }
    }

    private Bitmap setScan (String tyreScanPath) {
        return BitmapFactory.decodeFile(new File(tyreScanPath).getAbsolutePath());
    }
    private Bitmap setPhoto (String tyrePhotoPath) {
        return BitmapFactory.decodeFile(new File(tyrePhotoPath).getAbsolutePath());
    }
    //Take results from the list to check for tyre abnormalities.
    private int determineTyreWarning(List<String> vehScan) {
        // Every reading must parse as a number, because Double.valueOf throws on an empty or
        // non-numeric entry.
        double[] tyreScan = new double[vehScan.size()];
        for(int i = 0; i < vehScan.size() ; i++) {
            tyreScan[i] = Double.valueOf(vehScan.get(i));
            Log.d("HISTORY", "DETERMINED INDEX " + vehScan.get(i));
        }
        Log.d("HISTORTY", "DETERMINED ARRAY" + tyreScan.toString());
        //Return if there is a problem with the treads of the tyre.
        double maxTyreTread = Primitives.max(tyreScan);
        double minTyreTread = Primitives.min(tyreScan);
        double bunchedWear = maxTyreTread - minTyreTread;
        Log.d("HISTORY ", "DETERMINED" + Double.toString(maxTyreTread) + " " + Double.toString(minTyreTread));
        int listLength = tyreScan.length - 1;
        // Fewer than three readings, or a spread below 1.0 between highest and lowest, always
        // gives 0.
        if (tyreScan.length > 2) {
            // For [5.0, 3.0, 4.5] the first reading is the maximum and only 0.5 above the last, so
            // 3 is returned. For [3.0, 5.0, 3.5] the first is the minimum and the last only 0.5
            // above it, so 2 is returned.
            if (bunchedWear >= 1.0) {
                // Compares the first and last readings against the extremes to classify uneven wear.
                if (maxTyreTread == tyreScan[0] && tyreScan[0] - tyreScan[listLength] < 1.0) {
                    return 3;
                } else if (maxTyreTread == tyreScan[listLength] && tyreScan[listLength] - tyreScan[0] < 1.0 ) {
                    return 3;
                } else if (minTyreTread == tyreScan[0] && tyreScan[listLength] - tyreScan[0] < 1.0) {
                    return 2;
                } else if (minTyreTread == tyreScan[listLength] && tyreScan[0] - tyreScan[listLength] < 1.0) {
                    return 2;
                }
                else if ((tyreScan[0] >= (minTyreTread + 1.0) && tyreScan[listLength] <= (minTyreTread + 1.0))
                        || tyreScan[listLength] >= (minTyreTread + 1.0) && tyreScan[0] <= (minTyreTread + 1.0)) {
                    // For [5.0, 4.5, 3.0] none of the four checks above match, since first and
                    // last differ by 2.0; the first is at least min + 1.0 and the last at most min
                    // + 1.0, so 1 is returned.
                    return 1;
                } else if (minTyreTread == tyreScan[0] && tyreScan[listLength] >= (minTyreTread + 1.0)) {
                    return 1;
                } else if (minTyreTread == tyreScan[listLength] && tyreScan[0] >= (minTyreTread + 1.0)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    // Holds the row views and opens the report for the clicked scan.
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView txtRegNum;
        private TextView txtScanTime;
        private TextView txtLowestResult;
        /**
         * Index order is front left, rear left, rear right, front right, matching the slot order
         * used in onBindViewHolder.
         */
        private ImageView[] butResult = new ImageView[4];
        /**
         * Rebuilt on every click and filled by the helper methods below before the activity
         * starts.
         */
        private Intent int_main_activity;

        public ViewHolder(View v) {
            super(v);
            txtRegNum = (TextView) v.findViewById(R.id.reg_txt);
            txtScanTime = (TextView) v.findViewById(R.id.date_txt);
            txtLowestResult = (TextView) v.findViewById(R.id.lowest_result_txt);
            butResult[0] = (ImageView) v.findViewById(R.id.fl_tyre_db);
            butResult[1] = (ImageView) v.findViewById(R.id.rl_tyre_db);
            butResult[2] = (ImageView) v.findViewById(R.id.rr_tyre_db);
            butResult[3] = (ImageView) v.findViewById(R.id.fr_tyre_db);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        // Loads the scan image for the given position into Bitmaps.
        private void setScanPicture(TyreScan scan, String position) {
            // Skipped when the stored minimum is the string "0" or no picture path exists. The
            // path's model file name is swapped for the scan image, so a path ending in
            // RearLeft.obj loads ScanRearLeft.png.
            if (!"0".equals(scan._minResult) && scan._result_picture != null) {
                final String _result_picture = scan._result_picture
                                .replace("FrontLeft.obj", "ScanFrontLeft.png")
                                .replace("RearLeft.obj", "ScanRearLeft.png")
                                .replace("RearRight.obj", "ScanRearRight.png")
                                .replace("FrontRight.obj", "ScanFrontRight.png");
                Bitmap result = setScan(_result_picture);

                // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                // decoded, so the Bitmaps slot may receive null; an unknown position string stores
                // nothing.
                switch (position) {
                    case "front_left":
                        Bitmaps.setFlScan(result);
                        break;
                    case "rear_left":
                        Bitmaps.setRlScan(result);
                        break;
                    case "rear_right":
                        Bitmaps.setRrScan(result);
                        break;
                    case "front_right":
                        Bitmaps.setFrScan(result);
                        break;
                }
            }
        }

        // Loads the photo for the given position into Bitmaps.
        private void setScanPhoto(TyreScan scan, String position) {
            // Unlike the scan image, the photo is loaded even when the minimum is "0". A path
            // ending in FrontRight.obj becomes FrontRightPhoto.png, and that path is stored
            // together with the bitmap.
            if (scan._result_picture != null) {
                final String _photography = scan._result_picture
                                .replace("FrontLeft.obj", "FrontLeftPhoto.png")
                                .replace("RearLeft.obj", "RearLeftPhoto.png")
                                .replace("RearRight.obj", "RearRightPhoto.png")
                                .replace("FrontRight.obj", "FrontRightPhoto.png");
                Bitmap result = setPhoto(_photography);

                switch (position) {
                    case "front_left":
                        Bitmaps.setFlPicture(result, _photography);
                        break;
                    case "rear_left":
                        Bitmaps.setRlPicture(result, _photography);
                        break;
                    case "rear_right":
                        Bitmaps.setRrPicture(result, _photography);
                        break;
                    case "front_right":
                        Bitmaps.setFrPicture(result, _photography);
                        break;
                }
            }
        }

        //Creates a tyre from the TyreScan results that were stored from the previous scan.
        private Tyre makeTyreFromScan(int position, TyreScan scan) {
            // A null minimum becomes 0.0, but an empty or non-numeric string throws
            // NumberFormatException; determineTyreWarning below likewise needs every entry of
            // _results to parse.
            Double _minResult_formatted = scan._minResult != null ? Double.parseDouble(scan._minResult) : 0.0;
            // The list text is flattened as the live scan does it: "[4.1, 3.2]" becomes "4.1" plus
            // eight spaces plus "3.2" (seven from the comma, one kept), which ReportActivity splits on.
            return new Tyre(position, _minResult_formatted,
                    scan._results.toString().replace("[", "").replace("]", "").replace(",", "       "),
                    scan.manufacturer, scan.comment, scan.size, scan.season, determineTyreWarning(scan._results), scan.dotCode);
        }

        private void putExtraToIntent(TyreScan scan, String position) {
            // The index given to Tyre is front left 0, front right 1, rear left 2, rear right 3,
            // which differs from the row's slot order. Each position has its own extra key, so the
            // call order in onClick does not change the result.
            switch (position) {
                case "front_left":
                    int_main_activity.putExtra("flTyre" , makeTyreFromScan(0,scan));
                    break;
                case "rear_left":
                    int_main_activity.putExtra("rlTyre", makeTyreFromScan(2, scan));
                    break;
                case "rear_right":
                    int_main_activity.putExtra("rrTyre", makeTyreFromScan(3, scan));
                    break;
                case "front_right":
                    int_main_activity.putExtra("frTyre" , makeTyreFromScan(1,scan));
                    break;
            }
        }

        /**
         * A position with no stored TyreScan gets neither bitmaps nor a Tyre extra, so the report
         * receives only the tyres that were scanned.
         */
        private void setScanForTyrePosition(VehicleScan imageScanned, String position) {
            TyreScan scan = imageScanned.getTyreScan(position);
            if (scan != null){
                setScanPicture(scan,position);
                setScanPhoto(scan, position);
                putExtraToIntent(scan,position);
            }
        }

        @Override
        public void onClick ( View view){
            int_main_activity = new Intent(context, ReportActivity.class);
            // getAdapterPosition gives the row's current index in mDataset, so the clicked scan is
            // read correctly after insertions or removals.
            final VehicleScan imageScanned = mDataset.get(getAdapterPosition());

            setScanForTyrePosition(imageScanned, "rear_left");
            setScanForTyrePosition(imageScanned, "front_right");
            setScanForTyrePosition(imageScanned, "rear_right");
            setScanForTyrePosition(imageScanned, "front_left");

            int_main_activity.putExtra("regNum", imageScanned.getTyreRegNum());
            // Create a bundle passing a boolean to know the history has been sent.
            final Bundle bundle = new Bundle();
            bundle.putBoolean("history", true);
            // putExtras merges the bundle into the extras already set, so the history flag sits
            // beside the tyre and registration extras.
            int_main_activity.putExtras(bundle);
            context.startActivity(int_main_activity);
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            // Returning true consumes the long press so onClick does not also run for it; the
            // static listener must already be set.
            clickListener.onItemLongClick(position, view);
            return true;
        }
    }

}
