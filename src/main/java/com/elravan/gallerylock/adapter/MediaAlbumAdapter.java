/*
 * Lists media folders as rows, each showing a cover thumbnail, the folder's last path segment and
 * its item count. setAlbums keeps the map from folder path to items and builds a cover list from
 * it. At bind time, each cover's folder path is recovered by cutting the file name off its path
 * and looked up in that map. A tap hands the cover, folder path and list to the AlbumListener. The
 * RecyclerView callbacks only forward to createHolder and bindHolder.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Path adapter
 */
public class MediaAlbumAdapter extends RecyclerView.Adapter
{
	/**
	 * Used both to inflate rows and to load thumbnails.
	 */
	private Context context;
	
	/**
	 * Holds one cover item per folder: the first entry of each non-empty list in albumMap. Order
	 * follows the map's key iteration.
	 */
	private ArrayList<MediaItem> albums = new ArrayList<MediaItem>();

    private Map<String, ArrayList<MediaItem>> albumMap;
	
	private AlbumListener listener;						// 点击事件监听
	
	public MediaAlbumAdapter(Context context)
	{
		this.context = context;
	}
	
	@Override
	public int getItemCount()
	{
		if (albums == null)
		{
			return 0;
		}
		else
		{
			return albums.size();
		}
	}
	
	/**
	 * The row's views are looked up once per holder here and reused on every bind.
	 */
	class AlbumViewHolder extends RecyclerView.ViewHolder
	{
		public RelativeLayout rootLayout;
		public ImageView previewView;
		public TextView pathText;
		public TextView countText;
		
		public AlbumViewHolder(View itemView)
		{
			super(itemView);
			
			rootLayout = (RelativeLayout)itemView.findViewById(R.id.itemRootView);
			previewView = (ImageView)itemView.findViewById(R.id.mediaItemPreView);
            pathText = (TextView)itemView.findViewById(R.id.mediaItemPath);
            countText = (TextView)itemView.findViewById(R.id.mediaItemNum);
		}
	}

	public AlbumViewHolder createHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(context).inflate(R.layout.layout_media_list_item, parent, false);
		return new AlbumViewHolder(itemView);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((AlbumViewHolder)holder, position);		
	}

	public void bindHolder(AlbumViewHolder holder, final int position)
	{
		// albumMap must have been set through setAlbums before any bind, because it is read below
		// without a null check.
		final MediaItem item = albums.get(position);

        // Videos get a frame thumbnail; every other item goes through the placeholder loader.
        if (item.isVideo)
        {
            // 显示视频小图
            ThumbnailUtil.loadVideoThumbnail(context, item.path, holder.previewView);
        }
        else
        {
            // 显示预览图
            ThumbnailUtil.loadPlaceholderThumbnail(context, item.path, holder.previewView);
        }

        // item.path must contain File.separator, or substring(0, -1) throws. For example,
        // "/sdcard/DCIM/a.jpg" gives the folder "/sdcard/DCIM", shown as "DCIM".
        final String folderPath = item.path.substring(0, item.path.lastIndexOf(File.separator));          // 文件夹路径
        holder.pathText.setText(new File(folderPath).getName());

        // The derived folder path must match a map key exactly. If it does not, files is null and
        // the count text is left unchanged.
        final ArrayList<MediaItem> files = albumMap.get(folderPath);            // 该文件夹下的文件

        if (files != null)
        {
            // The count is the folder list's size, e.g. a folder of 12 items shows "12".
            holder.countText.setText("" + files.size());
        }

		// The listener field is read at click time, so a listener set after binding still receives
		// clicks. The item, folder path and list are the values captured for this row.
		holder.rootLayout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				if (listener != null)
				{
					listener.onAlbumClick(item, folderPath, files);
				}
			}
		});
	}

	/**
	 * 设置点击事件监听
	 * @param listener
	 */
	public void setListener(AlbumListener listener)
	{
		this.listener = listener;
	}

	/**
	 * item点击事件监听
	 */
	public interface AlbumListener
	{
		void onAlbumClick(MediaItem item, String folderPath, ArrayList<MediaItem> files);
	}

	/**
	 * 设置相册
	 * @param albumMap
	 */
	public void setAlbums(Map<String, ArrayList<MediaItem>> albumMap)
	{
		// A null map is ignored, so the previous albums and map stay in place.
		if (albumMap == null) {
			return;
		}
		this.albumMap = albumMap;

        albums.clear();

		if (albumMap == null)
		{
            this.notifyDataSetChanged();
			return;
		}

        // The keys are copied into an array before the loop, so the map is only read, never
        // iterated while it is being changed.
        Object[] keys = albumMap.keySet().toArray();

        for (Object key : keys)
        {
            ArrayList<MediaItem> items = albumMap.get(key);

            // Empty or null folder lists get no entry, so they never appear as albums.
            if (items != null && items.size() > 0)
            {
                albums.add(items.get(0));
            }
        }

        // One full refresh after rebuilding, since covers may have been added, removed or
        // reordered.
        this.notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createHolder(parent, viewType);
	}

}
