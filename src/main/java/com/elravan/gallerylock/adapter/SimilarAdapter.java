/*
 * Shows groups of similar pictures as a mixed list of title rows and picture rows, choosing the
 * layout for each position from that RecycleItem's viewType. Picture rows show a thumbnail, a tick
 * drawn from item.checked and a marker when item.normal is set. The adapter never changes these
 * flags: it reports taps to SimilarListener and redraws from the data when rows are rebound.
 * removeItem drops one entry with a per-row removal, and getItems exposes the list the adapter
 * reads.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.data.model.RecycleItem;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.tool.gallerylock.R;

import java.util.ArrayList;

/**
 * 相似图片adapter
 */
public class SimilarAdapter extends RecyclerView.Adapter
{
	private Context context;
	
	private ArrayList<RecycleItem> items;						// 数据源
	
	private SimilarListener listener = null;							// 点击事件监听
	
	public SimilarAdapter(Context context, ArrayList<RecycleItem> items)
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
	
	class SimilarViewHolder extends RecyclerView.ViewHolder
	{
		private ImageView invaderView;			// picture view
		
		private ImageView selectView;			// 选择状态view
		
		private ImageView normalView;			// 非相似的，显示此状态view
		
		/**
		 * Saved here so binding can branch on the holder without asking the adapter again.
		 */
		public int viewType;
		
		public SimilarViewHolder(View itemView, int viewType)
		{
			super(itemView);
			
			this.viewType = viewType;
			
			// Title rows keep no view references because nothing in them is bound.
			if (viewType == RecycleItem.TYPE_TITLE)
			{
				return;
			}
			else if (viewType == RecycleItem.TYPE_ITEM)
			{
				invaderView = (ImageView)itemView.findViewById(R.id.invader);
				selectView = (ImageView)itemView.findViewById(R.id.selectState);
				// Made visible once at creation; every picture row shows a tick, on or off.
				selectView.setVisibility(View.VISIBLE);
				
				normalView = (ImageView)itemView.findViewById(R.id.normal);
			}
		}
	}

	public SimilarViewHolder createHolder(ViewGroup parent, int viewType)
	{
		SimilarViewHolder holder = null;
		if (viewType == RecycleItem.TYPE_TITLE)
		{
			View itemView = LayoutInflater.from(context).inflate(R.layout.layout_placeholder_title, null);
			return new SimilarViewHolder(itemView, viewType);
		}
		else if (viewType == RecycleItem.TYPE_ITEM)
		{
			View itemView = LayoutInflater.from(context).inflate(R.layout.layout_similar_item,null);
			holder = new SimilarViewHolder(itemView, viewType);
		}
		
		return holder;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		// The item's own viewType drives both this and the holder's branch, so a title position
		// always gets a title holder.
		return items.get(position).viewType;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((SimilarViewHolder)holder, position);		
	}
	
	/**
	 * holder绑定view
	 * @param holder
	 * @param position
	 */
	public void bindHolder(final SimilarViewHolder holder, final int position)
	{
		if (items == null)
		{
			return;
		}
		
		if (items.size() == 0)
		{
			return;
		}
		
		final RecycleItem item = items.get(position);
		
		// Title rows need no binding.
		if (holder.viewType == RecycleItem.TYPE_TITLE)
		{
			return;
		}
		else if (holder.viewType == RecycleItem.TYPE_ITEM)
		{
			// 图片item

            ThumbnailUtil.loadPlaceholderThumbnail(context, item.path, holder.invaderView);

			// The tick shows checked, the flag that SimilarActivity deletes by.
			if (item.normal)
			{
				holder.normalView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.normalView.setVisibility(View.GONE);
			}

			if (item.checked)
			{
				holder.selectView.setImageResource(R.mipmap.select_on);
			}
			else
			{
				holder.selectView.setImageResource(R.mipmap.select_off);
			}
			
			holder.invaderView.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View arg0)
				{
					if (listener != null)
					{
						// getAdapterPosition gives the row's current place, which stays right
						// after removeItem shifts rows up.
						listener.onItemClick(holder.getAdapterPosition(), item, holder.selectView);
					}
				}
			});			
		}
	}
	
	/**
	 * 移除item
	 * @param item
	 */
	public void removeItem(RecycleItem item)
	{
		// The index is read before the removal, when indexOf can still find the item;
		// notifyItemRemoved then updates just that row instead of redrawing the whole list.
		int position = items.indexOf(item);
		items.remove(item);
		
		notifyItemRemoved(position);
	}

	/**
	 * 设置点击事件监听
	 * @param listener
	 */
	public void setListener(SimilarListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * grid点击事件监听接口
	 */
	public interface SimilarListener
	{
		/**
		 * 点击了小图
		 * @param position	点击位置
		 * @param item		点击item
		 * @param selectView
		 */
		void onItemClick(int position, RecycleItem item, ImageView selectView);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		return createHolder(parent, viewType);
	}
	
	/**
	 * 获取当前item相关数据
	 * @return
	 */
	public ArrayList<RecycleItem> getItems()
	{
		// Returns the adapter's own list, so a caller's changes show after the next notify call.
		return items;
	}
	
}
