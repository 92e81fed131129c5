/*
 * Binds a list of Report_ListModel rows to grid cells inflated from single_grid, with one cell per
 * list entry. getView fills each cell's tyre label and tread-depth text. It picks a scan bitmap
 * from Bitmaps by matching the label text against string resources, and sets the warning and
 * season icons from integer codes. It then colours the depth text by comparing a per-tyre minimum
 * against season thresholds, all held in static fields of ReportActivity. Those fields are read at
 * bind time, so they must be set before the grid draws; only the list position (0 to 3) decides
 * which minimum applies.
 */
package com.seldevo.handheld.treadreader_handheld.Report.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Report.Bitmaps;
import com.seldevo.handheld.treadreader_handheld.Report.ReportActivity;
import com.seldevo.handheld.treadreader_handheld.Report.Report_ListModel;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;

import java.util.List;

public class ReportGridAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference as passed in; getCount and getView read it live, so changes to the list
     * appear once the grid is refreshed.
     */
    private final List<Report_ListModel> mDataSet;

    /**
     * Text colours for the tread depths: red below the season minimum, amber below the season
     * maximum, green otherwise.
     */
    private final int   red                 = Color.parseColor("#f40e02"),
                        amber               = Color.parseColor("#ff7f00"),
                        green               = Color.parseColor("#21a806");

    public ReportGridAdapter(Context context, List<Report_ListModel> dataSet) {
        this.mContext = context;
        this.mDataSet = dataSet;
    }

    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    /**
     * A null bitmap shows the transparent colour resource, so a recycled cell does not keep the
     * scan of the tyre it showed before.
     */
    private void setTyreScanImg(ImageView imageView, Bitmap bitmap){
        if (bitmap != null){
            imageView.setImageBitmap(bitmap);
        }else{
            imageView.setImageResource(android.R.color.transparent);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetched on every call, though it is only needed when no recycled view is offered.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled cell (non-null convertView) is bound again for its new position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.single_grid, null);
        }

        // Child views are looked up by id on every bind; nothing is cached on the cell between
        // calls.
        TextView textView = convertView.findViewById(R.id.tyre_no);
        TextView tv_treadDepths = convertView.findViewById(R.id.tread_depths_tv);
        ImageView  tyreScan = convertView.findViewById(R.id.tyre_scan);
        ImageView tyreWarning = convertView.findViewById(R.id.tyre_warning_imgView);
        ImageView tyreSeason = convertView.findViewById(R.id.tyre_season);

        // set value into textview
        textView.setText(mDataSet.get(position).getTyrePosition());
        tv_treadDepths.setText(mDataSet.get(position).getTreadDepths());
        // The scan bitmap is picked by matching the displayed label against string resources.
        // A label matching none of them leaves the image the cell had.
        if (textView.getText().toString().equals(AppApplication.getApplication().getString(R.string.scan_tyre_fl))) {
            setTyreScanImg(tyreScan, Bitmaps.getFlScan());
        }
        if (textView.getText().toString().equals(AppApplication.getApplication().getString(R.string.scan_tyre_rl))) {
            setTyreScanImg(tyreScan, Bitmaps.getRlScan());
        }
        if (textView.getText().toString().equals(AppApplication.getApplication().getString(R.string.scan_tyre_r))) {
            setTyreScanImg(tyreScan, Bitmaps.getRrScan());
        }
        if (textView.getText().toString().equals(AppApplication.getApplication().getString(R.string.scan_tyre_fr))) {
            setTyreScanImg(tyreScan, Bitmaps.getFrScan());
        }

        // Warning codes 1 to 3 pick the icon. Any other value clears it.
        switch (mDataSet.get(position).getTreadWarning()){
            case 1:
                tyreWarning.setBackgroundResource(R.drawable.miss_alignment_warning_blue);
                break;
            case 2:
                tyreWarning.setBackgroundResource(R.drawable.low_pressure_warning_blue);
                break;
            case 3:
                tyreWarning.setBackgroundResource(R.drawable.high_pressure_warning_blue);
                break;
            default:
                tyreWarning.setBackground(null);
                break;
        }

        // Codes 0 and 1 pick the summer or winter icon and any other code clears it. Those other
        // codes also match none of the colour blocks below, so the depth text keeps the colour the
        // cell already had.
        switch (mDataSet.get(position).getTyreSeason()){
            case 0:
                tyreSeason.setImageResource(R.drawable.summer_gray);
                break;
            case 1:
                tyreSeason.setImageResource(R.drawable.winter_gray);
                break;
            default:
                tyreSeason.setImageDrawable(null);
                break;
        }



        // **************** FOR MINIMUM THRESHOLD OF TREAD DEPTHS (SUMMER)
        if(position == 0 && mDataSet.get(position).getTyreSeason() == 0) {

            // Position 0 always takes flMin, whatever label that row carries; positions 1, 2 and 3
            // take frMin, rlMin and rrMin below.
            Log.d("FLEFTMIN", Double.toString(ReportActivity.flMin));
            // Comparisons are strict. With summerMin 2 and summerMax 3, a minimum of 1.9 is red, 2
            // or 2.9 is amber, and exactly 3 is green.
            if (ReportActivity.flMin < ReportActivity.summerMin) {
                tv_treadDepths.setTextColor(red);
            }else if(ReportActivity.flMin < ReportActivity.summerMax){
                tv_treadDepths.setTextColor(amber);
            }else{
                tv_treadDepths.setTextColor(green);
            }
        }
        // **************** FOR MINIMUM THRESHOLD OF TREAD DEPTHS (WINTER)
        else if (position == 0 && mDataSet.get(position).getTyreSeason() == 1){
            // The same three-way split against the winter bounds; only the summer branches write a
            // debug log.
            if (ReportActivity.flMin < ReportActivity.winterMin){
                tv_treadDepths.setTextColor(red);
            }else if (ReportActivity.flMin < ReportActivity.winterMax){
                tv_treadDepths.setTextColor(amber);
            }else{
                tv_treadDepths.setTextColor(green);
            }
        }

        // **************** FOR MINIMUM THRESHOLD OF TREAD DEPTHS (SUMMER)
        if(position == 1 && mDataSet.get(position).getTyreSeason() == 0){
            // Position 1 follows the same rules as position 0, using frMin.
            Log.d("FRIGHTMIN", Double.toString(ReportActivity.frMin));
            if(ReportActivity.frMin < ReportActivity.summerMin){
                tv_treadDepths.setTextColor(red);

            }else if (ReportActivity.frMin < ReportActivity.summerMax){
                tv_treadDepths.setTextColor(amber);
            }else {
                tv_treadDepths.setTextColor(green);
            }
        }
        // **************** FOR MINIMUM THRESHOLD OF TREAD DEPTHS (WINTER)
        else if(position == 1 && mDataSet.get(position).getTyreSeason() == 1){
            if(ReportActivity.frMin < ReportActivity.winterMin){
                tv_treadDepths.setTextColor(red);

            }else if (ReportActivity.frMin < ReportActivity.winterMax){
                tv_treadDepths.setTextColor(amber);
            }else {
                tv_treadDepths.setTextColor(green);
            }
        }

        // **************** FOR MINIMUM THRESHOLD OF TREAD DEPTHS (SUMMER)
        if(position == 2 && mDataSet.get(position).getTyreSeason() == 0){
            // Position 2 follows the same rules, using rlMin.
            Log.d("RLIGHTMIN", Double.toString(ReportActivity.rlMin));
            if(ReportActivity.rlMin < ReportActivity.summerMin){
                tv_treadDepths.setTextColor(red);

            }else if (ReportActivity.rlMin < ReportActivity.summerMax){
                tv_treadDepths.setTextColor(amber);
            }else {
                tv_treadDepths.setTextColor(green);
            }
        }
        // **************** FOR MINIMUM THRESHOLD OF TREAD DEPTHS (WINTER)
        else if(position == 2 && mDataSet.get(position).getTyreSeason() == 1){
            if(ReportActivity.rlMin < ReportActivity.winterMin){
                tv_treadDepths.setTextColor(red);

            }else if (ReportActivity.rlMin < ReportActivity.winterMax){
                tv_treadDepths.setTextColor(amber);
            }else {
                tv_treadDepths.setTextColor(green);
            }
        }

        // **************** FOR MINIMUM THRESHOLD OF TREAD DEPTHS (SUMMER)
        if(position == 3 && mDataSet.get(position).getTyreSeason() == 0){
            // Position 3 follows the same rules, using rrMin.
            Log.d("RRIGHTMIN", Double.toString(ReportActivity.rrMin));
            if(ReportActivity.rrMin < ReportActivity.summerMin){
                tv_treadDepths.setTextColor(red);

            }else if(ReportActivity.rrMin < ReportActivity.summerMax){
                tv_treadDepths.setTextColor(amber);
            }else {
                tv_treadDepths.setTextColor(green);
            }
        }
        // **************** FOR MINIMUM THRESHOLD OF TREAD DEPTHS (WINTER)
        else if (position == 3 && mDataSet.get(position).getTyreSeason() == 1){
            if(ReportActivity.rrMin < ReportActivity.winterMin){
                tv_treadDepths.setTextColor(red);

            }else if(ReportActivity.rrMin < ReportActivity.winterMax){
                tv_treadDepths.setTextColor(amber);
            }else {
                tv_treadDepths.setTextColor(green);
            }
        }


        // The returned view may be the recycled one passed in, now rebound. For positions above 3,
        // no text colour is set here, so it keeps whatever a previous binding or the layout gave
        // it.
        return convertView;
    }
}
