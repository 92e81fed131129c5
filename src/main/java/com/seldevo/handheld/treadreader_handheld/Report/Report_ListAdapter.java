/*
 * Binds a list of Report_ListModel rows to a RecyclerView, one report_listitem per row, showing
 * the tyre position, its tread depths text and its scan image. The adapter keeps the caller's list
 * itself, so add inserts into that same list and tells the view which row to animate in.
 */
package com.seldevo.handheld.treadreader_handheld.Report;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;

import java.util.List;

public class Report_ListAdapter extends RecyclerView.Adapter<Report_ListAdapter.ViewHolder> {
    private List<Report_ListModel> mDataSet;



    /**
     * Looks up the three views of a row once, so binding only has to set their contents.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tyreNo, treadDepthsTxt;
        public ImageView tyreScan;

        public ViewHolder(View itemView) {
            super(itemView);
            tyreNo = (TextView) itemView.findViewById(R.id.tyre_no);
            tyreScan = (ImageView) itemView.findViewById(R.id.tyre_scan);
            treadDepthsTxt = (TextView) itemView.findViewById(R.id.tread_depths_tv);
        }
    }
    public Report_ListAdapter(List<Report_ListModel> dataSet){
        mDataSet=dataSet;
    }
    /**
     * position must be between 0 and the current size. The insert goes into the list shared with
     * the caller, and notifyItemInserted makes only that row appear.
     */
    public void add(int position, Report_ListModel item) {
        mDataSet.add(position, item);
        notifyItemInserted(position);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        TextView tyreNo = holder.tyreNo;
        ImageView tyreScan = holder.tyreScan;
        TextView treadDepthsTxt = holder.treadDepthsTxt;

        tyreNo.setText(mDataSet.get(position).getTyrePosition());

        treadDepthsTxt.setText(mDataSet.get(position).getTreadDepths());
        tyreScan.setImageBitmap(mDataSet.get(position).getScanImage());


    }
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout parameters but not attached,
        // because RecyclerView attaches it itself.
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_listitem, parent, false);
        return new ViewHolder(listItem);
    }
}
