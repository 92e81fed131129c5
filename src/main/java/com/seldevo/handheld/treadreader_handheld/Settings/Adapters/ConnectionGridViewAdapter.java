/*
 * Fills each cell of a connection-mode grid from three parallel string arrays, one entry per
 * position. getView inflates or reuses a cell layout and sets the mode title and the description.
 * It builds a "previous" line from an app string resource plus the position's previous value, and
 * sets an icon for the first two positions. The adapter exposes no item objects or ids, so callers
 * work from the clicked position alone.
 */
package com.seldevo.handheld.treadreader_handheld.Settings.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;
import com.seldevo.handheld.treadreader_handheld.Utils.AppApplication;

public class ConnectionGridViewAdapter extends BaseAdapter {

    /**
     * Parallel arrays indexed by grid position. getCount uses the length of connectionValues, so
     * the other two must be at least as long or getView throws ArrayIndexOutOfBoundsException.
     */
    private final String[] connectionValues;
    private final String[] descritpionValues;
    private final String[] previousValues;
    private Context context;

    public ConnectionGridViewAdapter(Context context, String[] connectionValues, String[] descritpionValues, String[] previousValues) {
        this.context = context;
        this.connectionValues = connectionValues;
        this.descritpionValues = descritpionValues;
        this.previousValues = previousValues;
    }

    @Override
    public int getCount() {
        return connectionValues.length;
    }

    @Override
    public Object getItem(int position) {
        // No backing item object is returned, so a click handler must map the position itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled cell is reused as is, so every widget below is reset on each call rather than
        // only on first inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gridview_single_connection_mode, null);
        }
        TextView connection_mode_text = (TextView) convertView
                .findViewById(R.id.connection_mode_text);
        ImageView connection_image = (ImageView) convertView
                .findViewById(R.id.connection_image);
        TextView connection_description_text = (TextView) convertView
                .findViewById(R.id.connection_description_text);
        TextView previousTxt = (TextView) convertView
                .findViewById(R.id.previous_connection_txt);

        connection_image.setAdjustViewBounds(true);
        connection_mode_text.setText(connectionValues[position]);
        connection_description_text.setText(descritpionValues[position]);
        // The line is the resource prefix, one space, then this position's previous value.
        previousTxt.setText(AppApplication.getApplication().getString(R.string.connection_mode_previous_handheld) + " " + previousValues[position]);
        // When the composed text contains this fixed marker string, the line is hidden. Visibility
        // is set on both branches because a recycled cell may still carry the state of another
        // position.
        if(previousTxt.getText().toString().contains("\u5148\u306a\u672c\u4f53")){
            previousTxt.setVisibility(View.GONE);
        }else{
            previousTxt.setVisibility(View.VISIBLE);
        }
        // Only positions 0 and 1 get an image; any later cell keeps the image its view already
        // shows.
        if(position == 0){
            connection_image.setImageResource(R.drawable.network_page___handheld);
        }else if(position == 1){
            connection_image.setImageResource(R.drawable.network_page___router);
        }

        return convertView;
    }
}
