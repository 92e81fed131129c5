/*
 * RecyclerView adapter over a list of Wi-Fi entries whose rows hold an SSID TextView.
 */
package com.seldevo.handheld.treadreader_handheld.DeviceConnection;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.ViewHolder>
{
    /**
     * Untyped list; entries are read by position and its size sets the row count.
     */
    List wifiList;
    static Context context;
    @Override
    public WifiListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return null;
    }

    @Override
    public void onBindViewHolder(WifiListAdapter.ViewHolder holder, int position)
    {
        Object wifiListItem = wifiList.get(position);
    }

    @Override
    public int getItemCount()
    {
        // The row count equals the list size, so an empty list shows no rows.
        return wifiList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView txtSSID;

        public ViewHolder(View view)
        {
            super(view);
        }
    }
}
