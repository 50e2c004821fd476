/*
 * Shows the items of one vault folder in grid, linear or staggered layout, with an optional
 * selection mode and a header row whose content depends on PaymentState. The layout is fixed from
 * viewMode when a holder is created and stored on that holder, so binding branches on the holder's
 * mode rather than the adapter's current one. Callers set items with setItems or
 * setItemsWithSelection, supply the selected list with setSelectedItems, and toggle selection with
 * setSelectionMode. Clicks and long clicks are forwarded with the row's position, item and
 * checkbox view. Linear rows also show the name, size and date, read from the encrypted file.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.FolderActivity.LayoutMode;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read only when holders are created. setViewMode does not trigger a rebind, so existing
     * holders keep their old layout until the RecyclerView creates new ones.
     */
    public LayoutMode viewMode;
    private FolderItemListener listener;
    private Context context;
    private ArrayList<Vault> items;
    private int sampleSize = 8;
    private SimpleDateFormat dateFormat;
    /**
     * Checked with List.contains, so membership follows Vault.equals. setSelectedItems replaces
     * this list by reference.
     */
    private ArrayList<Vault> selectedItems = new ArrayList<>();
    private boolean selectionMode = false;

    public interface FolderItemListener {
        public void onItemClick(int position, Vault item, ImageView checkBox);

        public void onItemLongClick(int position, Vault item, ImageView checkBox);
    }

    public FolderAdapter(Context ctx) {
        context = ctx;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Formats the timestamp as yyyy-MM-dd and recreates the formatter if the field is null.
     */
    private String formatDate(long timestamp) {
        if(dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        return dateFormat.format(timestamp);
    }

    /**
     * Opens the file with a MediaPlayer only to read its duration and releases the player
     * afterwards; a failed prepare is logged and execution continues. The result is minutes and
     * seconds, each padded to two digits: 125000 ms gives 125000/60000 = 2, shown as "02", and
     * (125000/1000)%60 = 5, shown as "05", so the text is "02:05". Minutes above 99 print in full,
     * e.g. "100:00".
     */
    private void setVideoDuration(String filePath, TextView timesView) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int milliseconds = mediaPlayer.getDuration();
        // Integer division truncates toward zero, so a duration of -1 gives 0 and shows "00" for
        // both parts.
        String minuteString = (-1 < (milliseconds / 60000) && (milliseconds / 60000) < 10) ? "0" + (milliseconds / 60000) : "" + (milliseconds / 60000);
        String secondString = (-1 < ((milliseconds / 1000) % 60) && (milliseconds / 1000) % 60 < 10) ? "0" + ((milliseconds / 1000) % 60) : "" + ((milliseconds / 1000) % 60);
        String duration = minuteString + ":" + secondString;
        mediaPlayer.release();
        timesView.setText(duration);
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        else return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Returns before indexing, so an empty or null list binds nothing.
        if (items == null || items.size() == 0) return;
        final Vault item = items.get(position);

        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            View adView = headerView;
            if (headerView != null) {
                // A View can have only one parent, so the shared header is detached from wherever
                // it was last attached before being added here. removeAllViews empties that whole
                // previous parent.
                if (headerView.getParent() != null) {
                    ViewGroup vg = (ViewGroup) headerView.getParent();
                    vg.removeAllViews();
                }

                // When paid, the header container is emptied; otherwise the shared header view is
                // added to it.
                if(PaymentState.isPaid(context)) {
                    headerViewHolder.rootLayout.removeAllViews();
                } else {
                    headerViewHolder.rootLayout.addView(headerView);
                }
            }

        } else {
            final FolderItemViewHolder itemHolder = (FolderItemViewHolder) holder;
            // position and item are captured at bind time. They are passed with this row's
            // checkbox so the listener can change the icon directly.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onItemClick(position, item, itemHolder.checkBox);
                    }
                }
            });
            itemHolder.itemView.setLongClickable(true);
            itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (v != null) {
                        if ((null != listener)) {
                            listener.onItemLongClick(position, item, itemHolder.checkBox);
                        }

                        // Returning true consumes the long press, so a normal click is not also
                        // delivered.
                        return true;
                    }

                    return false;
                }
            });

            // Visibility is set on every bind because holders are recycled.
            if (selectionMode) {
                itemHolder.checkBox.setVisibility(View.VISIBLE);

                if (selectedItems == null) {
                    itemHolder.checkBox.setImageResource(R.mipmap.select_off);
                } else {
                    // In grid mode a selected item shows the "select" icon and an unselected one
                    // hides the checkbox. In linear mode both states stay visible with on and off
                    // icons. Staggered holders get select_on when selected and no icon change
                    // otherwise.
                    if (selectedItems.contains(items.get(position))) {

                        itemHolder.checkBox.setImageResource(R.mipmap.select_on);
                        if(itemHolder.viewMode == LayoutMode.GRID){
                            itemHolder.checkBox.setVisibility(View.VISIBLE);
                            itemHolder.checkBox.setImageResource(R.mipmap.select);

                        }
                        if(itemHolder.viewMode == LayoutMode.LINEAR){
                            itemHolder.checkBox.setVisibility(View.VISIBLE);
                            itemHolder.checkBox.setImageResource(R.mipmap.select_on);
                        }
                    } else {
                        if(itemHolder.viewMode == LayoutMode.GRID){
                            itemHolder.checkBox.setVisibility(View.GONE);
                        }
                        if(itemHolder.viewMode == LayoutMode.LINEAR){
                            itemHolder.checkBox.setVisibility(View.VISIBLE);
                            itemHolder.checkBox.setImageResource(R.mipmap.select_off);
                        }

                    }
                }

            } else {
                itemHolder.checkBox.setVisibility(View.GONE);
            }

            // Shows the original path's file name with the literal prefix removed, and the size
            // and modification date of the encrypted file. A failure falls back to "0B" for the
            // size and to the current time for the date.
            if(itemHolder.viewMode == LayoutMode.LINEAR){
                File file = new File(item.encryptPath);
                itemHolder.nameView.setText(new File(item.path).getName().replace("!!!Calculator_file!!!_",""));
                try {
                    itemHolder.sizeView.setText(AppUtils.getFormattedFileSize(file));
                }catch (Exception e){
                    itemHolder.sizeView.setText("0B");
                }

                try {
                    itemHolder.dateView.setText(formatDate(file.lastModified()));
                }catch (Exception e){
                    try {
                        itemHolder.dateView.setText(formatDate(System.currentTimeMillis()));
                    }catch (Exception w){
                    }
                }
            }
            // Only grid holders have the duration strip, so the duration is read and shown only
            // there. Every mode gets the video thumbnail.
            if (TextUtils.equals(item.type, "video")) {
                if(itemHolder.viewMode == LayoutMode.GRID){
                    itemHolder.videoLinear.setVisibility(View.VISIBLE);
                    setVideoDuration(item.encryptPath, itemHolder.timesView);
                }

                ThumbnailUtil.loadVideoThumbnail(context, item.encryptPath, itemHolder.thumbnail);
            } else if (TextUtils.equals(item.type, "picture") || TextUtils.equals(item.type, "gif")) {
                if(itemHolder.viewMode == LayoutMode.GRID){
                    itemHolder.videoLinear.setVisibility(View.GONE);
                }
                // Takes the smaller side, e.g. 4000x3000 gives 3000, and stores calcSampleSize's
                // result in the sampleSize field.
                int minimumDimension = item.width <= item.height ? item.width : item.height;
                sampleSize = AppUtils.calcSampleSize(minimumDimension);

                       ThumbnailUtil.loadThumbnail(
                               context,
                               item.encryptPath,
                               itemHolder.thumbnail, R.mipmap.placeholder
                       );
            }
        }
    }

    public void setViewMode(LayoutMode viewMode) {
        this.viewMode = viewMode;
    }

    public void setListener(FolderItemListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<Vault> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Both fields are set before the single notify, so the redraw uses the new mode and the new
     * items together.
     */
    public void setItemsWithSelection(ArrayList<Vault> items, boolean selectionMode) {
        this.selectionMode = selectionMode;
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Every position reports 1001, the non-header type, so onCreateViewHolder takes its item
     * branch.
     */
    @Override
    public int getItemViewType(int position) {
        return 1001;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // 1000 is the header view type
        if (type == 1000) {
            View v;
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_header_native, parent, false);
            return new HeaderViewHolder(v);

        } else {
            View v = null;

            // The layout is inflated without a parent, and which layout is used depends on
            // viewMode at creation time.
            if (viewMode == LayoutMode.GRID) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_item, null);
            } else if (viewMode == LayoutMode.LINEAR) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_linear_item, null);
            } else if(viewMode == LayoutMode.STAGGERED){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_staggered_item, null);
            }

            return new FolderItemViewHolder(v, viewMode);
        }
    }

    class FolderItemViewHolder extends RecyclerView.ViewHolder {
        public TextView timesView;
        public TextView nameView;
        public LayoutMode viewMode;
        public ImageView thumbnail;
        public ImageView playIcon;
        public LinearLayout videoLinear;
        public TextView sizeView;
        public TextView dateView;
        public ImageView checkBox;
        public View itemView;

        /**
         * Looks up only the views its layout has: grid rows get the duration views, linear rows
         * get name, size and date, and all rows get the thumbnail, play icon and checkbox.
         */
        public FolderItemViewHolder(View itemView, LayoutMode viewMode) {
            super(itemView);
            if (itemView == null) {
                return;
            }
            this.itemView = itemView;

            this.viewMode = viewMode;
            if (viewMode == LayoutMode.GRID) {
                timesView = (TextView) itemView.findViewById(R.id.times);
                videoLinear = (LinearLayout) itemView.findViewById(R.id.video_linear);
            } else if (viewMode == LayoutMode.LINEAR) {
                nameView = (TextView) itemView.findViewById(R.id.name);
                sizeView = (TextView) itemView.findViewById(R.id.size);
                dateView = (TextView) itemView.findViewById(R.id.date);
            }

            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            playIcon = (ImageView) itemView.findViewById(R.id.video);
            checkBox = (ImageView) itemView.findViewById(R.id.checkBox);
        }
    }


    View headerView = null;

    /**
     * Drops both the header view reference and the context reference.
     */
    public void clearHeaderView() {
        headerView = null;
        context = null;
    }

    /**
     * Stored by reference without a redraw; the change shows at the next bind.
     */
    public void setSelectedItems(ArrayList<Vault> selectedItems) {
        this.selectedItems = selectedItems;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rootLayout;

        public HeaderViewHolder(View view) {
            super(view);
            rootLayout = (LinearLayout) view.findViewById(R.id.rootView);
        }
    }

}
