/*
 * Lists recycle bin entries in a RecyclerView, each with a video or picture thumbnail loaded from
 * its bin path and a count of days left read from the name of the folder holding the file. In
 * select mode, set through setSelectMode or setSelectModeAndItems, a tick shows whose on or off
 * image follows whether selectedItems contains the entry. Short and long taps both go to
 * RecycleBinListener with the tick view and the selection list, so the listener decides how
 * selection and mode change. Each setter redraws all rows.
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
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * recycleBin adapter
 */
public class RecycleBinAdapter extends RecyclerView.Adapter
{
	private Context context;
	
	private ArrayList<RecycleItem> items;
	
	private RecycleBinListener listener;
	
	private boolean selectMode = false;								// true，则显示选择状态
	
	/**
	 * No setter here replaces this list; the listener receives this same instance, so changes it
	 * makes show on the next bind.
	 */
	private ArrayList<RecycleItem> selectedItems = new ArrayList<RecycleItem>();			// 选中数据源
	
	public RecycleBinAdapter(Context context, ArrayList<RecycleItem> items)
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
	
	class RecycleBinViewHolder extends RecyclerView.ViewHolder
	{
		private ImageView invaderView;
		
		private ImageView selectView;
		
		private TextView timeText;
		
		private ImageView videoButton;
		
		public RecycleBinViewHolder(View itemView)
		{
			super(itemView);
			invaderView = (ImageView)itemView.findViewById(R.id.invader);
			selectView = (ImageView)itemView.findViewById(R.id.selectState);
			timeText = (TextView)itemView.findViewById(R.id.recycleTime);
			videoButton = (ImageView)itemView.findViewById(R.id.videoPlayBtn);
		}
	}

	public RecycleBinViewHolder createHolder(ViewGroup parent, int viewType)
	{
		// Inflated with a null root, leaving the row's layout params to the RecyclerView.
		View itemView = LayoutInflater.from(context).inflate(R.layout.layout_recycle_bin_item, null);
		return new RecycleBinViewHolder(itemView);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((RecycleBinViewHolder)holder, position);		
	}

	/**
	 * 对holder中view进行绑定，以及点击事件绑定
	 * @param holder
	 * @param position
	 */
	public void bindHolder(final RecycleBinViewHolder holder, final int position)
	{
		final RecycleItem item = items.get(position);

		holder.invaderView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (listener != null)
				{
					// Reports the position captured at bind time.
					listener.onItemClick(position, item, holder.selectView, selectedItems);
				}
			}
		});
		
		holder.invaderView.setLongClickable(true);
		holder.invaderView.setOnLongClickListener(new View.OnLongClickListener()
		{			
			@Override
			public boolean onLongClick(View v)
			{
				// Returning true consumes the long press, so the short click handler does not also
				// fire for it.
				if (v != null)
				{
					// view 长按
					
					if (listener != null)
					{
						listener.onItemLongClick(position, item, holder.selectView, selectedItems);
					}
					return true;
				}
				
				return false;
			}
		});
		
		// Outside select mode the tick is hidden, so entries can stay in the selection list
		// without showing.
		if (selectMode)
		{
			// 选择模式
			holder.selectView.setVisibility(View.VISIBLE);
			if (selectedItems != null)
			{
				if (selectedItems.contains(item))
				{
					// 选中了该项数据
					holder.selectView.setImageResource(R.mipmap.select_on);
				}
				else
				{
					holder.selectView.setImageResource(R.mipmap.select_off);
				}
			}
		}
		else
		{
			// 非选择模式
			holder.selectView.setVisibility(View.GONE);
		}

        // TextUtils.equals accepts null; a type other than these three leaves the thumbnail and
        // play button as the recycled holder had them.
        if (TextUtils.equals(item.type, "video"))
        {
            holder.videoButton.setVisibility(View.VISIBLE);
            ThumbnailUtil.loadVideoThumbnail(context, item.binPath, holder.invaderView);
        }
        else if (TextUtils.equals(item.type, "picture") || TextUtils.equals(item.type, "gif"))
        {
            holder.videoButton.setVisibility(View.GONE);
            ThumbnailUtil.loadCroppedThumbnail(context, item.binPath, holder.invaderView, R.mipmap.place_picture);
        }

        // The parent folder's name is the date passed to formatRemainingDays, parsed as
        // yyyy-MM-dd.
        File file = new File(item.binPath);
        holder.timeText.setText(formatRemainingDays(file.getParentFile().getName()));
	}

    /**
     * Counts the days left in a seven-day window that starts at the folder's date. Example: a
     * folder three days old leaves 7 - 3 = 4 days with the plural string; a result of 1, 0 or less
     * uses the singular string. A name that does not parse returns an empty string.
     */
    private String formatRemainingDays(String time)
    {
        // 计算剩余多少天
        long rangeTime = 7 * 1000 * 60 * 60 * 24;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
			Date startDate = format.parse(time);
			// Formatting the current time and parsing it back drops the time of day, so today is
			// compared at midnight like the folder date.
			Date currentDate = format
					.parse(format.format(System.currentTimeMillis()));
			long currentTime = currentDate.getTime();

			long remainTime = rangeTime - (currentTime - startDate.getTime());
			// Integer division truncates; with both dates at midnight the difference is normally a
			// whole number of days.
			long days = remainTime / (1000 * 60 * 60 * 24);

			if (days <= 1) {
				return days + context.getString(R.string.day);
			} else {
				return days + context.getString(R.string.days);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return "";
    }
	
	/**
	 * 设置点击事件监听
	 * @param listener
	 */
	public void setListener(RecycleBinListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * 点击事件监听接口
	 */
	public interface RecycleBinListener
	{
		/**
		 * 短按事件
		 * @param item
		 * @param selectView
		 */
		void onItemClick(int position, RecycleItem item, ImageView selectView, ArrayList<RecycleItem> selectedItems);
		
		/**
		 * item长按
		 * @param item
		 * @param selectView
		 */
		void onItemLongClick(int position, RecycleItem item, ImageView selectView, ArrayList<RecycleItem> selectedItems);
	}

	/**
	 * 设置数据源
	 * @param items
	 */
	public void setItems(ArrayList<RecycleItem> items)
	{
		// Select mode and the selection list are left unchanged.
		this.items = items;
		this.notifyDataSetChanged();
	}

	/**
	 * 设置是否为选择模式
	 * @param selectMode
	 */
	public void setSelectMode(boolean selectMode)
	{
		// The full redraw is what shows or hides every tick.
		this.selectMode = selectMode;
		this.notifyDataSetChanged();
	}
	
	/**
	 * 设置是否为选择模式及数据源
	 * @param selectMode
	 * @param items
	 */
	public void setSelectModeAndItems(boolean selectMode, ArrayList<RecycleItem> items)
	{
		this.items = items;
		this.selectMode = selectMode;
		this.notifyDataSetChanged();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		return createHolder(parent, viewType);
	}
	
}
