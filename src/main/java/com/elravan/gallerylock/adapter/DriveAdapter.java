/*
 * Lists folders with an upload action and hands the upload work to a DriveUploadListener. setData
 * supplies the folder names, a map from folder name to its vault items, and a map of Drive file
 * metadata. Each bind labels the row, shows the first item's thumbnail and the item count, and
 * wires the upload button to call onUpload with that row's views so the listener can drive the
 * progress display. filterNonEmptyFolders rebuilds the name list from the items map.
 * startAutoUpload forces a rebind in which each bound row calls onUpload by itself.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.gallerylock.view.CircleProgress;
import com.elravan.tool.gallerylock.R;
import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Map;

public class DriveAdapter extends RecyclerView.Adapter {
    private ArrayList<String> folderNames = null;
    private Map<String, ArrayList<Vault>> itemsByFolder = null;
    private Map<String, ArrayList<Metadata>> driveFilesByFolder = null;
    /**
     * While true, every bind also starts an upload for the bound row. startAutoUpload sets it and
     * stopAutoUpload clears it.
     */
    private boolean autoUpload = false;
    private DriveUploadListener listener = null;
    private Context context;

    public interface DriveUploadListener {
        /**
         * Receives the row's own views so the listener can update progress and count on that row.
         * Those views belong to a recycled holder and may later be rebound to another folder.
         */
        void onUpload(ArrayList<Vault> items, String folderName, int position, CircleProgress progressView, ImageView uploadButton, TextView uploadSizeView);
    }

    public DriveAdapter(Context ctx) {
        context = ctx;

    }


    @Override
    public int getItemCount() {
        return folderNames == null ? 0 : folderNames.size();
    }

    public DriveViewHolder createDriveViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_drive_list_item, parent, false);
        return new DriveViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDriveViewHolder((DriveViewHolder) holder, position);
    }

    public void bindDriveViewHolder(final DriveViewHolder holder, final int position) {
        // The fixed keys "main", "important" and "video" get localized titles; any other folder
        // shows its raw name.
        final String folderName = folderNames.get(position);

        if (TextUtils.equals(folderName, "main")) {
            holder.nameView.setText(context.getString(R.string.nameMainAlbum));
        } else if (TextUtils.equals(folderName, "important")) {
            holder.nameView.setText(context.getString(R.string.nameImportantAlbum));
        } else if (TextUtils.equals(folderName, "video")) {
            holder.nameView.setText(context.getString(R.string.nameVideoAlbum));
        } else {
            holder.nameView.setText(folderName);
        }

        if (itemsByFolder != null) {
            // Declared final so the click handler captures the list read at this bind.
            final ArrayList<Vault> items = itemsByFolder.get(folderName);
            if (null == items || items.size() == 0) {
                holder.icon.setImageResource(R.mipmap.place_picture);
                // uploadSize is a format string filled with the item count: 12 items format with
                // 12, and a null or empty list formats with 0.
                holder.uploadSizeView.setText(String.format(context.getString(R.string.uploadSize), 0));
            } else {
                ThumbnailUtil.loadThumbnail(context, items.get(0).encryptPath, holder.icon, R.mipmap.place_picture);
                holder.uploadSizeView.setText(String.format(context.getString(R.string.uploadSize), items.size()));
            }

            holder.uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUpload(items, folderName, position, holder.progressView, holder.uploadButton, holder.uploadSizeView);
                    }
                }
            });
        } else {
            holder.icon.setImageResource(R.mipmap.place_picture);
            holder.uploadSizeView.setText(String.format(context.getString(R.string.uploadSize), 0));
            // Clears any handler left from a previous folder on a recycled holder when no items
            // map is set.
            holder.uploadButton.setOnClickListener(null);
        }
        // The button and progress are reset on every bind so a recycled row does not keep another
        // folder's upload state. This happens before the auto-upload call, so the listener can
        // change them right after.
        holder.uploadButton.setVisibility(View.VISIBLE);
        holder.progressView.setVisibility(View.GONE);

        // While autoUpload is set and there is an items map, every bind calls onUpload again for
        // that row. That includes each rebind from scrolling or notifyDataSetChanged.
        if (autoUpload && itemsByFolder != null) {
            final ArrayList<Vault> items = itemsByFolder.get(folderName);
            if (listener != null) listener.onUpload(items, folderName, position, holder.progressView, holder.uploadButton, holder.uploadSizeView);
        }
    }

    public void setListener(DriveUploadListener listener) {
        this.listener = listener;
    }

    /**
     * All three references are kept as given. Each later bind reads them again.
     */
    public void setData(ArrayList<String> folderNames,
                        Map<String, ArrayList<Vault>> itemsByFolder,
                        Map<String, ArrayList<Metadata>> driveFilesByFolder) {
        this.folderNames = folderNames;
        this.itemsByFolder = itemsByFolder;
        this.driveFilesByFolder = driveFilesByFolder;

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createDriveViewHolder(parent, type);
    }


    class DriveViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView nameView;
        private ImageView uploadButton;
        private TextView uploadSizeView;
        private CircleProgress progressView;

        public DriveViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            nameView = (TextView) view.findViewById(R.id.name);
            uploadButton = (ImageView) view.findViewById(R.id.upload);
            uploadSizeView = (TextView) view.findViewById(R.id.upSize);
            progressView = (CircleProgress) view.findViewById(R.id.circleProgress);
        }
    }

    /**
     * Replaces folderNames with those map keys whose lists are non-empty. The new order follows
     * the map's key iteration order, not the previous list's order. With no map, the list becomes
     * empty and no rows are shown.
     */
    public void filterNonEmptyFolders() {
        ArrayList<String> newAlbumNames = new ArrayList<String>();

        if (itemsByFolder != null) {
            // The keys are copied to an array before the loop runs.
            final Object[] mapKeys = itemsByFolder.keySet().toArray();
            for (final Object key : mapKeys) {
                final String folderName = String.valueOf(key);
                if (itemsByFolder.get(folderName).size() == 0) {
                    continue;
                }

                newAlbumNames.add(folderName);
            }
        }

        folderNames = newAlbumNames;
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so rows already bound are left as they are; only later binds stop calling
     * onUpload.
     */
    public void stopAutoUpload() {
        autoUpload = false;
    }

    /**
     * The notify rebinds every visible row, and each of those binds calls onUpload.
     */
    public void startAutoUpload() {
        autoUpload = true;
        notifyDataSetChanged();
    }
}
