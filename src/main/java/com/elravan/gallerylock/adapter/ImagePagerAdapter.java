/*
 * Pages through a list of timed image paths in a ViewPager, building a bare ImageView per page and
 * handing the load to ThumbnailUtil at a reduced size. The constructor fixes the screen size and
 * the sample divisor once, so every page is requested at the same target size.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.gallerylock.model.TimedPath;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter
{
	private Context context;
	
	private ArrayList<TimedPath> items;

    /**
     * The initial 8 is always replaced in the constructor by the value computed from the screen
     * width.
     */
    private int scale = 8;			// 大图缩放比例

    private int width;				// 屏幕宽度
    private int height;				// 屏幕高度

	public ImagePagerAdapter(Context context, ArrayList<TimedPath> items)
	{
		this.context = context;
		this.items = items;

        width = DisplayUtils.getScreenWidth(context);
        height = DisplayUtils.getScreenHeight(context);
        // A non-positive reading falls back to 1080 by 1920, so the target size is always computed
        // from a usable screen size.
        width = width <= 0 ? 1080 : width;
        height = height <= 0 ? 1920 : height;
        scale = AppUtils.calcSampleSize(width);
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
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the ImageView itself as the page key, so reference identity is
		// the match.
		return object == view;
	}
	
	@Override
	public int getItemPosition(Object object)
	{
		// 返回POSITION_NONE，每次都刷新，数据进行更新
		return POSITION_NONE;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		final ImageView view = new ImageView(context);

        final TimedPath item = items.get(position);
        // The request is the screen size divided by the divisor, e.g. a 1080 by 1920 screen with a
        // divisor of 4 asks for 270 by 480.
        ThumbnailUtil.loadBigImage(context, item.path, view, width / scale, height / scale);

		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}
}
