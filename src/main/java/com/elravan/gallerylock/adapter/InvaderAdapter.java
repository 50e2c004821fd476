/*
 * Lists timed image paths in a RecyclerView, one row per TimedPath with a thumbnail, a formatted
 * time and a delete icon. Row taps and delete taps are passed to an InvaderListener set through
 * setListener, and setItems swaps the list and redraws every row. The date formatter comes from
 * the one-argument constructor or is created on first bind, so either constructor works.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.model.TimedPath;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.tool.gallerylock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class InvaderAdapter extends RecyclerView.Adapter
{
	private Context context;
	
	private ArrayList<TimedPath> items;
	
	private InvaderListener listener;

	private boolean dirty = false;
	
    /**
     * Pattern yyyy-MM-dd HH:mm:ss, shared by all rows instead of being built per bind.
     */
    private SimpleDateFormat dateFormat = null;
	
	public InvaderAdapter(Context context)
	{
		this.context = context;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * Leaves dateFormat null; bindHolder creates it before its first use.
	 */
	public InvaderAdapter(Context context, ArrayList<TimedPath> items)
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
	
	/**
	 * Looks up the four row views once per inflated row so binding only sets their contents.
	 */
	class InvaderViewHolder extends RecyclerView.ViewHolder
	{
		private ImageView iconView;
		
		private ImageView deleteView;
		
		private TextView timeView;
		
		private LinearLayout rootLayout;
		
		public InvaderViewHolder(View itemView)
		{
			super(itemView);
			rootLayout = (LinearLayout) itemView.findViewById(R.id.rootView);
			iconView = (ImageView) itemView.findViewById(R.id.icon);
			deleteView = (ImageView) itemView.findViewById(R.id.delete);
			timeView = (TextView) itemView.findViewById(R.id.time);
		}
	}

	public InvaderViewHolder createHolder(ViewGroup parent, int viewType)
	{
		// Passing the parent with attachToRoot false gives the row RecyclerView layout params
		// while leaving the attach step to the RecyclerView.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_invader_item, parent, false);
		return new InvaderViewHolder(itemView);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((InvaderViewHolder) holder, position);		
	}
	
	public void bindHolder(final InvaderViewHolder holder, final int position)
	{
		// position and item are captured here. A delete reports the row's current position, since
		// removals above it shift the row.
		final TimedPath item = items.get(position);

        ThumbnailUtil.loadPlaceholderThumbnail(context, item.path, holder.iconView);

        // A date of zero or below skips formatting and clears the time text of a recycled row.
        if (item.date > 0)
        {
            if (dateFormat == null)
            {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }

            // DateFormat.format(Object) reads a long as milliseconds since the epoch.
            holder.timeView.setText(dateFormat.format(item.date));
        }
        else
        {
            holder.timeView.setText("");
        }

		holder.rootLayout.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				if (listener != null)
				{
					// Reports the position captured at bind time, unlike the delete handler below,
					// which asks the holder at click time.
					listener.onItemClick(position, item);
				}
			}
		});
		
		holder.deleteView.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
                if (listener != null)
                {
                    listener.onDeleteClick(holder.getAdapterPosition(), item);
                }
			}
		});
	}

	/**
	 * The click handlers read this field when clicked, so a listener set after binding still
	 * receives events without a rebind.
	 */
	public void setListener(InvaderListener listener)
	{
		this.listener = listener;		
	}
	
	/**
	 * item点击事件接口
	 */
	public interface InvaderListener
	{
		void onItemClick(int position, TimedPath item);

        void onDeleteClick(int position, TimedPath item);
	}

	/**
	 * 设置item相关数据
	 * @param items
	 */
	public void setItems(ArrayList<TimedPath> items)
	{
		// Keeps the caller's list reference rather than a copy, so later binds read that list;
		// notifyDataSetChanged rebinds every visible row.
		this.items = items;
		dirty = false;
		this.notifyDataSetChanged();
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Every view type gets the same row layout.
		return createHolder(parent, viewType);
	}

}
