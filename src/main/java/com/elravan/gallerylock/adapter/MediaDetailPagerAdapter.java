/*
 * Builds full-screen detail pages for media items in a ViewPager, inflating one detail layout per
 * page and branching on the item's type. Videos get a thumbnail and a play button that opens the
 * video, GIFs play in a GifView, and other images load through ThumbnailUtil at a size scaled down
 * from their own dimensions. Each page's root view doubles as its ViewPager key.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.gallerylock.view.GifView;
import com.elravan.tool.gallerylock.R;

import java.util.ArrayList;

/**
 * media pager adapter
 */
public class MediaDetailPagerAdapter extends PagerAdapter
{
	// context
	public Context context;
	
	// items
	public ArrayList<MediaItem> items;

    /**
     * Rewritten on each still-image page, so these hold only the values of the last such page
     * built.
     */
    private int minSide;
    private int sampleSize = 8;

	public MediaDetailPagerAdapter(Context context, ArrayList<MediaItem> items)
	{
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount()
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

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
        final MediaItem item = items.get(position); 
        // Inflated with a null root; container.addView then gives the page default layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_detail, null);
        final ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        final GifView gifView = (GifView)view.findViewById(R.id.gifView);
        final ImageView playButton = (ImageView)view.findViewById(R.id.playBtn);
        
        // Videos are tested before GIFs, so an item flagged as both is shown as a video.
        if (item.isVideo)
        {
            // 小图预览
            ThumbnailUtil.loadVideoThumbnail(context, item.path, imageView);

            // 显示播放按钮
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	AppUtils.openVideo(context, item.path);
                }
            });
        }
        else if (item.isGif)
        {
            // 播放GIF
            gifView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            gifView.setGifResource(item.path);
        }
        else
        {
            gifView.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);

            // Ties pick the width. Example: a 3000 by 4000 image gives minSide 3000; if
            // calcSampleSize returned 4, the request would be 750 by 1000.
            minSide = item.width <= item.height ? item.width : item.height;           // 获取图片最短边
            sampleSize = AppUtils.calcSampleSize(minSide);         // 获取缩放比例

            ThumbnailUtil.loadBigImage(context, item.path, imageView, item.width / sampleSize, item.height / sampleSize);
        }

		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
        container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// The page key is the inflated root returned by instantiateItem.
		return view == object;
	}

}
