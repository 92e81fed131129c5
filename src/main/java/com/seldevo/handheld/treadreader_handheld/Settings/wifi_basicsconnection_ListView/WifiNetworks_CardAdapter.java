/*
 * Binds a list of Wi-Fi network items to RecyclerView cards and tracks one highlighted item.
 * onBindViewHolder styles each card from the item's stored colour: the highlight colour records
 * that row as chosenPos and turns text and icons white, while white cards get blue text and icons.
 * A tap reports the item's name to the static ClickListener, sets the previously chosen item white
 * and the tapped one to the connection colour, then rebinds both rows; a long tap only reports the
 * name. The adapter keeps the list reference given to its constructor, so add and remove change
 * the caller's list.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.wifi_basicsconnection_ListView;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;

import java.util.List;

public class WifiNetworks_CardAdapter extends RecyclerView.Adapter<WifiNetworks_CardAdapter.ViewHolder> {
    /**
     * Static, so it is shared by every instance of this adapter and the most recent
     * setOnItemClickListener call replaces it.
     */
    private static ClickListener clickListener;
    List<WifiNetworks_ListItem> mItems;
    /**
     * When false, each bound card shows the router image in handheldImg; the one-argument
     * constructor leaves it false.
     */
    private boolean networkMode;
    /**
     * Row index of the last card bound with the highlight colour; onClick uses it to find which
     * item to set back to white. It starts at 0.
     */
    private int chosenPos;

    public WifiNetworks_CardAdapter(List<WifiNetworks_ListItem> mItems) {
        super();
        this.mItems = mItems;
    }

    public WifiNetworks_CardAdapter(List<WifiNetworks_ListItem> mItems, boolean routerMode) {
        this.mItems = mItems;
        this.networkMode = routerMode;
    }

    public void add(int position, WifiNetworks_ListItem item) {
        //*FILTER NETWORKS
        if (((item.toString().equals("Seldevo - WiFi") || item.toString().contains("TreadReader")) || item.toString().contains("TR"))) {
            mItems.add(position, item);
            notifyItemInserted(position);
        }
    }

    public void remove(WifiNetworks_ListItem item) {
        // The position is taken before removal so the matching row removal can be notified
        // afterwards.
        int position = mItems.indexOf(item);
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.single_card_networks, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        WifiNetworks_ListItem item = mItems.get(i);
        String name = item.getName();
        int color = item.getColor();
        int blue = Color.parseColor("#1467a7");
        viewHolder.tvTitle.setText(name);
        viewHolder.internalLayout.setBackgroundColor(color);
        // These checks compare exact colour values, so a colour that is neither this one nor white
        // leaves the text and icon tints as they were on the recycled holder.
        if (color == Color.parseColor("#7AC943")) {
            chosenPos = i;
            viewHolder.tvTitle.setTextColor(Color.WHITE);
            viewHolder.tvStaticNetwork.setTextColor(Color.WHITE);
            viewHolder.networkImg.setColorFilter(Color.WHITE);
            viewHolder.handheldImg.setColorFilter(Color.WHITE);

        }
        if (color == Color.WHITE) {
            viewHolder.tvTitle.setTextColor(blue);
            viewHolder.tvStaticNetwork.setTextColor(Color.GRAY);
            viewHolder.networkImg.setColorFilter(blue);
            viewHolder.handheldImg.setColorFilter(blue);
        }
        if (!networkMode) {
            viewHolder.handheldImg.setImageResource(R.drawable.network_page___router);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        WifiNetworks_CardAdapter.clickListener = clickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView tvTitle, tvStaticNetwork;
        private ImageView handheldImg, networkImg;
        RelativeLayout internalLayout;

        private ViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.network_name_tv);
            tvStaticNetwork = (TextView) itemView.findViewById(R.id.network_tv);
            handheldImg = (ImageView) itemView.findViewById(R.id.handheld_img);
            networkImg = (ImageView) itemView.findViewById(R.id.network_img);
            internalLayout = (RelativeLayout) itemView.findViewById(R.id.networks_listitem_internallayout);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index even after inserts or removals
            // since it was bound.
            int pos = getAdapterPosition();
            String name = mItems.get(pos).getName();
            clickListener.onItemClick(name);
            // Move the highlight from the previously chosen item to the clicked one
            tvTitle.setTextColor(Color.WHITE);
            mItems.get(chosenPos).setColor(Color.WHITE);
            mItems.get(pos).setColor(v.getResources().getColor(R.color.connection_green));

            // Both rows are rebound so onBindViewHolder restyles them from their new stored
            // colours.
            notifyItemChanged(chosenPos);
            notifyItemChanged(pos);

        }

        @Override
        public boolean onLongClick(View v) {
            int pos = getAdapterPosition();
            String name = mItems.get(pos).getName();
            clickListener.onItemLongClick(name);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    //RecyclerView's OnItemClickListener
    public interface ClickListener {
        void onItemClick(String name);

        void onItemLongClick(String name);
    }
}
