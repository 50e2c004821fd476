/*
 * Supplies full-size preview pages to a ViewPager, one per vault item. Videos show a thumbnail and
 * a play button that starts VideoActivity with the encrypted path, gifs play in a GifView, and
 * pictures load a downscaled image. Items flagged as header show the view set by setCustomView,
 * centered. notifyDataSetChanged and getItemPosition work together through pendingRefresh, so a
 * data change rebuilds the pages already created instead of keeping them.
 */
package com.elravan.gallerylock.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.gallerylock.videoplay.VideoActivity;
import com.elravan.gallerylock.view.GifView;
import com.elravan.tool.gallerylock.R;

import java.util.ArrayList;

public class PreviewPagerAdapter extends PagerAdapter {
    public Context context;
    public ArrayList<Vault> items;
    /**
     * Number of getItemPosition calls that still answer POSITION_NONE. It is set to the item count
     * on each notify.
     */
    private int pendingRefresh = 0;
    private int sampleSize = 8;


    public interface OnPageTapListener {
        void onPageTap();
    }

    View customView = null;
    public OnPageTapListener tapListener = null;

    public PreviewPagerAdapter(Context ctx) {
        context = ctx;
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        else return items.size();
    }

    @Override
    public int getItemPosition(Object obj) {
        // After a notify, the ViewPager asks about each page it still holds, and POSITION_NONE
        // makes it destroy and re-create that page. Each answer uses one unit: 10 items with 3
        // live pages leaves 7 units for later calls. Once the counter reaches 0, the superclass
        // answer is used.
        if (pendingRefresh > 0) {
            pendingRefresh--;
            return POSITION_NONE;
        }

        return super.getItemPosition(obj);
    }

    private int minDimension;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Vault item = items.get(position);

        // A header page with no custom view returns null and adds nothing. destroyItem skips null,
        // and isViewFromObject never matches it.
        if (item.header) {
            if (customView != null) {
                // The custom view can have only one parent, so any previous wrapper is emptied
                // before the view is wrapped again in a new centered LinearLayout.
                if (customView.getParent() != null) {
                    ViewGroup vg = (ViewGroup) customView.getParent();
                    vg.removeAllViews();
                }

                LinearLayout containerLayout = new LinearLayout(context);
                containerLayout.setGravity(Gravity.CENTER);
                containerLayout.addView(customView);
                container.addView(containerLayout);
                return containerLayout;
            }

            return null;

        } else {
            View rowView = LayoutInflater.from(context).inflate(R.layout.layout_item_detail, null);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
            GifView gifView = (GifView) rowView.findViewById(R.id.gifView);
            ImageView playBtn = (ImageView) rowView.findViewById(R.id.playBtn);
            // Only this branch shows the play button; it leaves gif and image visibility at the
            // newly inflated layout's defaults.
            if (TextUtils.equals(item.type, "video")) {
                ThumbnailUtil.loadVideoThumbnail(context, item.encryptPath, imageView);
                playBtn.setVisibility(View.VISIBLE);
                playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, VideoActivity.class);
                        intent.putExtra("video_path", item.encryptPath);
                        context.startActivity(intent);
                    }
                });
            } else if (TextUtils.equals(item.type, "gif")) {
                gifView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                gifView.setGifResource(item.encryptPath);
            } else {
                gifView.setVisibility(View.GONE);
                playBtn.setVisibility(View.GONE);
                // A 4000x3000 picture passes 3000 to calcSampleSize; if it returns 4, the load
                // requests 1000x750.
                minDimension = item.width <= item.height ? item.width : item.height;
                sampleSize = AppUtils.calcSampleSize(minDimension);
                ThumbnailUtil.loadImage(context, item.encryptPath, R.mipmap.big_placeholder, imageView, item.width / sampleSize, item.height / sampleSize);
            }

            // A tap anywhere on the page goes to tapListener.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tapListener != null) {
                        tapListener.onPageTap();
                    }
                }
            });

            // The same view is added to the container and returned as the page key, which is why
            // isViewFromObject compares identity.
            container.addView(rowView);
            return rowView;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null)
            container.removeView((View) object);
    }

    public void setTapListener(OnPageTapListener listener) {
        tapListener = listener;
    }

    /**
     * Replaces the list without notifying the pager.
     */
    public void setItems(ArrayList<Vault> items) {
        this.items = items;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    /**
     * Unlike setItems, this also notifies, which through the override resets pendingRefresh.
     */
    public void updateItems(ArrayList<Vault> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Set before calling super, so the getItemPosition calls made during the superclass notify
        // see the new count.
        pendingRefresh = getCount();
        super.notifyDataSetChanged();
    }

    public void setCustomView(View view) {
        customView = view;
    }
}
