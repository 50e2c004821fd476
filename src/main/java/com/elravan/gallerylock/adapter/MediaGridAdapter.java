/*
 * Shows images and videos in a grid and marks the cells whose item is in selectedItems. Binding
 * sets the thumbnail, the play button and the tick for the item's type and selection. A tap on the
 * thumbnail does not change the selection here: it reports the item, the selection list, the state
 * the item would move to and the tick view to MediaGridListener, which makes any change. A tap on
 * the preview view goes to onItemClick.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.tool.gallerylock.R;

import java.util.ArrayList;

/**
 * 图片，视频grid视图adapter
 */
public class MediaGridAdapter extends RecyclerView.Adapter
{
	private Context context;
	
	/**
	 * A null list shows as an empty grid.
	 */
	private ArrayList<MediaItem> items;			// 数据源
	
	/**
	 * Membership is tested with contains, so MediaItem equality decides which cells show a tick.
	 * The same list is handed to the listener, so changes it makes appear on the next bind.
	 */
	private ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();			// 选中的数据源
	
	private MediaGridListener listener;			// 事件监听
	
	public MediaGridAdapter(Context context, ArrayList<MediaItem> items)
	{
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getItemCount() 
	{
		if (items == null)
		{
			return 0;
		}
		else
		{
			return items.size();
		}
	}
	
	class MediaGridViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView imageView;
		public ImageView bigPreview;
		public ImageView selectView;
        public ImageView playButton;
		
		public MediaGridViewHolder(View itemView)
		{
			super(itemView);
			imageView = (ImageView)itemView.findViewById(R.id.imageView);
			bigPreview = (ImageView)itemView.findViewById(R.id.bigPre);
			selectView = (ImageView)itemView.findViewById(R.id.select);
            playButton = (ImageView) itemView.findViewById(R.id.playBtn);
		}
	}

	public MediaGridViewHolder createHolder(ViewGroup parent, int viewType)
	{
		// Inflated with a null root, leaving the cell's layout params to the RecyclerView.
		View itemView = LayoutInflater.from(context).inflate(R.layout.layout_media_grid_item, null);
		return new MediaGridViewHolder(itemView);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((MediaGridViewHolder)holder, position);		
	}
	
	public void bindHolder(final MediaGridViewHolder holder, final int position)
	{
		// Returns without touching the holder when there is no list or it is empty.
		if (items == null)
		{
			return;
		}
		
		if (items.size() == 0)
		{
			return;
		}
		
		final MediaItem item = items.get(position);

        // Both branches set playButton visibility and the background, because a recycled holder
        // may have come from the other media type.
        if (item.isVideo)
        {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppUtils.openVideo(context, item.path);
                }
            });
            holder.imageView.setBackgroundResource(R.mipmap.placeholder_video);
            ThumbnailUtil.loadVideoThumbnail(context, item.path, holder.imageView);
        }
        else
        {
            holder.playButton.setVisibility(View.GONE);
            holder.imageView.setBackgroundResource(0);
            ThumbnailUtil.loadPlaceholderThumbnail(context, item.path, holder.imageView);
        }

		// setItems can leave selectedItems null; that case is drawn as nothing selected.
		if (selectedItems != null && selectedItems.contains(item))
		{
			holder.selectView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.selectView.setVisibility(View.GONE);
		}
		
		holder.bigPreview.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				if (listener != null)
				{
					// Reports the position captured at bind time.
					listener.onItemClick(item, position);
				}
			}
		});
		
		holder.imageView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				// Recreated here because setItems may have set the selection to null.
				if (selectedItems == null)
				{
					selectedItems = new ArrayList<MediaItem>();
				}
				
				// The flag passed is the state after the tap: false when the item is already
				// selected, true when it is not. Example: tapping an unselected item reports true
				// while the list still lacks it.
				if (selectedItems.contains(item))
				{
					if (listener == null)
					{
						return;
					}
					
					listener.onSelectClick(item, position, selectedItems, false, holder.selectView);
				}
				else
				{
					if (listener == null)
					{
						return;
					}
					
					listener.onSelectClick(item, position, selectedItems, true, holder.selectView);
				}
			}
		});
	}

	/**
	 * 设置事件监听
	 * @param listener
	 */
	public void setListener(MediaGridListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * grid点击事件监听接口
	 */
	public interface MediaGridListener
	{
		/**
		 * 点击了大图预览按钮
		 * @param item		点击item
		 * @param position	点击位置
		 */
		void onItemClick(MediaItem item, int position);
		
		/**
		 * 点击了小图，切换选择状态
		 * @param item			点击item
		 * @param position		点击位置
		 * @param selectItems	选中数据源
		 * @param selected		点击后状态
		 * @param selectView
		 */
		void onSelectClick(MediaItem item, int position, ArrayList<MediaItem> selectItems, boolean selected, ImageView selectView);
	}
	
	/**
	 * 设置选择数据源
	 * @param selectedItems
	 */
	public void setSelectedItems(ArrayList<MediaItem> selectedItems)
	{
		// A null argument is ignored and the previous selection is kept, whereas setItems accepts
		// null.
		if (selectedItems == null)
		{
			return;
		}
		
		this.selectedItems = selectedItems;
		this.notifyDataSetChanged();
	}
	
	/**
	 * 设置数据源
	 * @param items			总数据源
	 * @param selectedItems	当前选中数据源
	 */
	public void setItems(ArrayList<MediaItem> items, ArrayList<MediaItem> selectedItems)
	{
		// Both lists are replaced before a single full redraw, so no bind sees a new list with an
		// old selection.
		this.items = items;
		this.selectedItems = selectedItems;
		this.notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Every view type gets the same cell layout.
		return createHolder(parent, viewType);
	}
	
}
