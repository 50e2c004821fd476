/*
 * Binds one row per album name to a RecyclerView and reads each album's contents again on every
 * bind instead of caching them. setAlbumNames supplies the name list and redraws everything.
 * onCreateViewHolder inflates rows, and onBindViewHolder hands each row to bindAlbumViewHolder.
 * That method fills the count and click handlers and, for ordinary albums, calls bindAlbumHeader
 * for the title, thumbnail and delete-button visibility. The lists captured by the click handlers
 * are the ones read at that row's most recent bind, so the listener receives that snapshot.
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

import com.android.data.model.RecycleItem;
import com.android.recycle.data.RecycleManager;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.tool.gallerylock.R;

import java.util.ArrayList;

/**
 * Lists albums by name. Each row reads its items at bind time, from AlbumStore or, for
 * "recycleBin", from RecycleManager. It reports opens and delete requests to the listener.
 */
public class AlbumAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied. The same list is passed to onAlbumDeleteRequest as the
     * available names. Until setAlbumNames runs it is null, and getItemCount reports 0.
     */
    private ArrayList<String> albumNames = null;
    public OnAlbumActionListener listener = null;
    private Context context;

    public interface OnAlbumActionListener {
        public void onAlbumOpen(String albumName, ArrayList<Vault> items);
        public void onAlbumDeleteRequest(String albumName, ArrayList<Vault> items, ArrayList<String> availableAlbumNames);
        public void onRecycleBinOpen(String albumName, ArrayList<RecycleItem> items);
    }

    public AlbumAdapter(Context ctx) {
        context = ctx;
    }

    /**
     * Picks the title and placeholder from the fixed keys "main", "video" and "important", and
     * falls back to the raw name. Each branch that binds a row sets the delete button's visibility
     * explicitly because holders are recycled: a holder that last showed "main" (GONE) must become
     * VISIBLE again when it is reused for another album. The preview comes from the first item, so
     * an album of three pictures shows items.get(0).
     */
    private void bindAlbumHeader(TextView nameView, ImageView imageView, String albumName, ArrayList<Vault> items,ImageView album_delete) {
        if (TextUtils.equals(albumName, "main")) {
            nameView.setText(R.string.nameMainAlbum);
            if (items != null && items.size() > 0)
                loadThumbnail(items.get(0), imageView, R.mipmap.place_picture);
            else
                imageView.setImageResource(R.mipmap.place_picture);
            // Of the albums handled here, only the main album hides its delete button.
            album_delete.setVisibility(View.GONE);
        } else if (TextUtils.equals(albumName, "video")) {
            nameView.setText(R.string.nameVideoAlbum);
            int placeholder = R.mipmap.place_video;
            if (items != null && items.size() > 0)
                loadThumbnail(items.get(0), imageView, placeholder);
            else
                imageView.setImageResource(placeholder);
            album_delete.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(albumName, "important")) {
            nameView.setText(R.string.nameImportantAlbum);
            int placeholder = R.mipmap.place_emphasis;
            if (items != null && items.size() > 0)
                loadThumbnail(items.get(0), imageView, placeholder);
            else
                imageView.setImageResource(placeholder);
            album_delete.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(albumName, "recycleBin")) {
            // The recycle bin entry is bound in bindAlbumViewHolder
        } else {
            nameView.setText(albumName);
            if (items != null && items.size() > 0) {
                loadThumbnail(items.get(0), imageView, R.mipmap.place_picture);
            } else {
                imageView.setImageResource(R.mipmap.place_picture);
            }
            album_delete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null vault draws the placeholder, but only when a view exists and the resource id is not
     * negative. Videos go to the video loader, which takes no placeholder; all other types go to
     * the picture loader with one.
     */
    private void loadThumbnail(Vault vault, ImageView imageView, int placeholder) {
        if (vault == null) {
            if (imageView != null && placeholder > -1) {
                imageView.setImageResource(placeholder);
            }
            return;
        }

        if (TextUtils.equals(vault.type, "video")) {
            ThumbnailUtil.loadVideoThumbnail(context, vault.encryptPath, imageView);
        } else {
            ThumbnailUtil.loadThumbnail(context, vault.encryptPath, imageView, placeholder);
        }
    }

    @Override
    public int getItemCount() {
        if (albumNames == null)
            return 0;
        else
            return albumNames.size();
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_album_item, null);
        return new AlbumViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbumViewHolder((AlbumViewHolder) holder, position);
    }

    public void bindAlbumViewHolder(AlbumViewHolder albumViewHolder, int position) {
        // position indexes albumNames directly, so the list's size must match what the
        // RecyclerView was last told through setAlbumNames or a notify.
        final String albumName = albumNames.get(position);

        if (TextUtils.equals(albumName, "recycleBin")) {
            // Read on every bind, so the count and preview reflect the bin as it was when this row
            // was last drawn.
            final ArrayList<RecycleItem> recycleItems = RecycleManager.getInstance(context).getRecycleItems();
            albumViewHolder.nameView.setText(R.string.recycleBin);
            // The placeholder goes in first. The cropped load of the first binned item replaces it
            // only when the bin is non-empty, so an empty bin keeps the placeholder.
            albumViewHolder.preImage.setImageResource(R.mipmap.place_recycle);
            albumViewHolder.deleteButton.setVisibility(View.GONE);

            albumViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRecycleBinOpen(albumName, recycleItems);
                    }
                }
            });

            // Null and empty both show "0"; otherwise the size is printed, e.g. 4 binned items
            // show "4".
            if (recycleItems == null || recycleItems.size() == 0) {
                albumViewHolder.sizeView.setText("0");
            } else {
                albumViewHolder.sizeView.setText(recycleItems.size() + "");
                RecycleItem item = recycleItems.get(0);
                ThumbnailUtil.loadCroppedThumbnail(context, item.binPath, albumViewHolder.preImage, R.mipmap.place_recycle);
            }
        } else {

            // The store's result is cast to ArrayList<Vault>. A null result is allowed: it shows a
            // count of "0", and null is then what both listeners receive.
            final ArrayList<Vault> items = (ArrayList<Vault>) AlbumStore.getInstance(context).get(albumName);
            if (items != null && items.size() > 0) {
                albumViewHolder.sizeView.setText("" + items.size());
            } else {
                albumViewHolder.sizeView.setText("0");
            }

            albumViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAlbumOpen(albumName, items);
                    }
                }
            });

            // Passes the adapter's live albumNames field, not a copy, together with this album's
            // items from the last bind.
            albumViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAlbumDeleteRequest(albumName, items, albumNames);
                    }
                }
            });

            // Runs after the listeners are attached. It only sets the title, thumbnail and delete
            // visibility.
            bindAlbumHeader(albumViewHolder.nameView, albumViewHolder.preImage, albumName, items,albumViewHolder.deleteButton);
        }
    }

    public void setListener(OnAlbumActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the reference and redraws every row, which also re-reads every album's items and
     * the recycle bin.
     */
    public void setAlbumNames(ArrayList<String> albumNames) {
        this.albumNames = albumNames;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createAlbumViewHolder(parent, type);
    }


    class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView preImage;
        public TextView sizeView;
        public TextView nameView;
        public ImageView deleteButton;

        public AlbumViewHolder(View view) {
            super(view);
            preImage = (ImageView) view.findViewById(R.id.preImage);
            sizeView = (TextView) view.findViewById(R.id.albumSize);
            nameView = (TextView) view.findViewById(R.id.albumName);
            deleteButton = (ImageView) view.findViewById(R.id.albumDelete);
        }
    }
}
