/*
 * Adapts a list of MainMenu_ListModel rows for a RecyclerView, where each row shows a title and an
 * image, and its enabled state sets the background and text colour. The adapter keeps the caller's
 * list, not a copy. The add, remove and enableItem methods change that list and then send the
 * matching notify call, so only the affected row is redrawn. Taps and long presses go through the
 * ViewHolder, which looks up the row by its current adapter position and forwards only enabled
 * rows to the shared ClickListener.
 */
package com.seldevo.handheld.treadreader_handheld.MainMenu;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldevo.handheld.treadreader_handheld.R;

import java.util.List;

public class MainMenu_ListAdapter extends RecyclerView.Adapter<MainMenu_ListAdapter.ViewHolder> {

    private List<MainMenu_ListModel> mDataset;
    /**
     * Static, so one listener is shared by every instance of this adapter, and the last call to
     * setOnItemClickListener applies to all of them.
     */
    private static ClickListener clickListener;

    public MainMenu_ListAdapter(List<MainMenu_ListModel> myDataset) {
        mDataset = myDataset;
    }

    /**
     * The list is changed before notifyItemInserted, so the RecyclerView sees the new size when it
     * asks for rows; inserting at 0 into three rows moves the old rows to 1 to 3.
     */
    public void add(int position, MainMenu_ListModel list) {
        mDataset.add(position, list);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        mDataset.remove(position);
        notifyItemRemoved(position);
    }

    public void remove(MainMenu_ListModel itemModel){
        // Finds the first row equal to the given model and reuses the positional remove, so the
        // removal notification comes from one place.
        int i = mDataset.indexOf(itemModel);
        this.remove(i);
    }

    public void enableItem(int index, boolean enable){
        // An index at or past the end is ignored and nothing is notified; otherwise the flag
        // changes and the row is rebound to show the new colours.
        if(mDataset.size() > index) {
            mDataset.get(index).setIsEnabled(enable);
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        MainMenu_ListAdapter.clickListener = clickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView txtTitle;
        public ImageView imageSource;
        public RelativeLayout internalLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.list_title);
            imageSource = (ImageView) itemView.findViewById(R.id.list_avatar);
            internalLayout = (RelativeLayout) itemView.findViewById(R.id.mainmenu_listitem_internallayout);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The enabled flag is read again at click time, so a row disabled after binding still
            // never reaches the listener. A row tapped while an update is pending has no position.
            int HolderId  = getAdapterPosition();
            if (HolderId == RecyclerView.NO_POSITION) return;
            MainMenu_ListModel model = mDataset.get(HolderId);
            boolean isEnabled = model.getIsEnabled();
            if(isEnabled) {
                clickListener.onItemClick(HolderId, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int HolderId = getAdapterPosition();
            if (HolderId == RecyclerView.NO_POSITION) return true;
            MainMenu_ListModel model = mDataset.get(HolderId);
            boolean isEnabled = model.getIsEnabled();
            // The pressed view's enabled state is set from the model each time, and the method
            // returns true in every case, which consumes the long press so no ordinary click
            // follows it.
            v.setEnabled(isEnabled);
            if(isEnabled){
                clickListener.onItemLongClick(HolderId, v);
            }
            return true;
        }
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
    }

    @Override
    public MainMenu_ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mainmenu_listitem, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MainMenu_ListModel model = mDataset.get(position);
        String title = model.getTitle();
        model.getDescription();
        int imageSrc = model.getImageSrc();
        boolean isEnabled = model.getIsEnabled();
        holder.txtTitle.setText(title);
        holder.imageSource.setImageResource(imageSrc);
        // A long press may have disabled this view for another item; binding sets it again.
        holder.itemView.setEnabled(isEnabled);

        // Disabled rows get a flat colour background and a title with alpha 0x90 (144 of 255,
        // about 56% opaque); enabled rows get the selector drawable and fully opaque black text.
        if(!isEnabled){
            holder.internalLayout.setBackgroundResource(R.color.mainMenuListDisabledBkCol);
            holder.txtTitle.setTextColor(0x90000000);
        }
        else{
            holder.internalLayout.setBackgroundResource(R.drawable.list_selector);
            holder.txtTitle.setTextColor(0xFF000000);
        }
    }

}
