/*
 * Shows one album's media, taken from DataHolder, as a three-column grid; tapping an item opens a
 * full-screen ViewPager, and items can be picked in either view. The selection lives in
 * selectedList and selectedCount, which the grid adapter's select callback, the pager's select
 * icon and the cancel button all update together. The lock button sends the album key, the full
 * list and the selection back to the caller. Back closes the pager first and otherwise finishes
 * through onClientStateChanged.
 */
package com.elravan.gallerylock;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.client.Analytics;
import com.elravan.gallerylock.adapter.MediaDetailPagerAdapter;
import com.elravan.gallerylock.adapter.MediaGridAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.DataHolder;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentGridLayoutManager;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.gallerylock.view.decoration.GridSpacingDecoration;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.util.ArrayList;

public class MediaGridActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MediaGridAdapter.MediaGridListener
{
    private TextView albumNameText, sizeText, spaceText, lockButton, headSpaceText;
    private ImageView backButton, selectStateImage, headCancelButton;
    private LinearLayout msgLayout;
    private FrameLayout selectHeadLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private RecyclerView recyclerView;
    private MediaGridAdapter gridAdapter;
    private MediaDetailPagerAdapter pagerAdapter;
    private RelativeLayout lockingLayout;
    private LottieAnimationView lockingAnimation;
    private String albumKey;
    /**
     * The count shown in the header and footer. Every handler keeps it in step with selectedList
     * by hand; it is not read from the list's size.
     */
    private int selectedCount = 0;
    private ArrayList<MediaItem> mediaList;
    /**
     * Null until the first pick in the pager, or until the first grid callback supplies the
     * adapter's list; updateSelectState and onBackPressed check for null.
     */
    private ArrayList<MediaItem> selectedList;
    private View.OnClickListener lockClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            returnToPager();
        }
    };
    /**
     * On message 1002 the handler restores the toolbar, stops and hides the locking animation,
     * empties the selection, drops albumKey's entry from AlbumCache and redraws the grid. When
     * connectionAllowed is false it also calls onClientStateChanged(true), which sets result 1002
     * and finishes.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1002)
            {
                toolbar.setVisibility(View.VISIBLE);
                lockingAnimation.cancelAnimation();
                lockingLayout.setVisibility(View.GONE);
                selectedList.clear();
                AlbumCache.getInstance().invalidate(albumKey);
                if (gridAdapter != null)
                {
                    gridAdapter.setItems(mediaList, selectedList);
                }
                lockButton.setVisibility(View.GONE);
                if (!connectionAllowed)
                {
                    onClientStateChanged(true);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.activity_media_grid);
        App.getInstance().addActivity(this);
        Analytics.logEvent("相册详情页", "页面展示", "", 1);
        initContent();
        enableTranslucentStatus();
    }

    @Override
    protected void initContent()
    {
        // The album key is read before anything else; it is later sent back in the lock result and
        // used to invalidate the cache.
        readAlbumKey();
        toolbar = (Toolbar) findView(R.id.toolbar);
        recyclerView = (RecyclerView) findView(R.id.recycleView);
        viewPager = (ViewPager) findView(R.id.viewPager);
        backButton = (ImageView) findView(R.id.back);
        albumNameText = (TextView) findView(R.id.albumName);
        selectStateImage = (ImageView) findView(R.id.selectState);
        msgLayout = (LinearLayout) findView(R.id.LayoutMsg);
        sizeText = (TextView) findView(R.id.size);
        spaceText = (TextView) findView(R.id.space);
        selectHeadLayout = (FrameLayout) findView(R.id.layoutSelectHead);
        headSpaceText = (TextView) findView(R.id.textHeadSpace);
        headCancelButton = (ImageView) findView(R.id.headCancel);
        lockButton = (TextView) findView(R.id.lockBtn);
        lockingLayout = (RelativeLayout) findView(R.id.layoutLocking);
        lockingAnimation = (LottieAnimationView) findView(R.id.lottieLocking);

        int spanCount = 3;
        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(this, spanCount);
        // The grid spacing is 4dp converted to pixels for the device and applied across the three
        // columns.
        GridSpacingDecoration decoration = new GridSpacingDecoration(spanCount, DisplayUtils.dpToPx(this, 4.0F), true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(decoration);
        // The list comes from the shared DataHolder rather than from the intent; a null list
        // leaves the album title unset.
        mediaList = DataHolder.getInstance().getAlbumList();

        if (mediaList != null)
        {
            try
            {
                MediaItem mediaItem = mediaList.get(0);
                // The title is the name of the folder holding the first item, so
                // ".../Camera/a.jpg" gives "Camera". An empty list throws here, and the exception
                // is caught, leaving the title blank.
                albumNameText.setText(new File(mediaItem.path).getParentFile().getName());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        gridAdapter = new MediaGridAdapter(this, mediaList);
        recyclerView.setAdapter(gridAdapter);
        gridAdapter.setListener(this);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        selectStateImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the item on the current pager page, creating selectedList on first use
                // and keeping selectedCount in step. The footer shows the R.string.select text
                // followed by the count.
                int currentIndex = viewPager.getCurrentItem();
                MediaItem mediaItem = mediaList.get(currentIndex);

                if (selectedList == null)
                {
                    selectedList = new ArrayList<>();
                }

                if (selectedList.contains(mediaItem))
                {
                    selectedList.remove(mediaItem);
                    selectStateImage.setImageResource(R.mipmap.head_unselect);
                    selectedCount--;
                }
                else
                {
                    selectedCount++;
                    selectedList.add(mediaItem);
                    selectStateImage.setImageResource(R.mipmap.head_select);
                }
                spaceText.setText(getString(R.string.select) + selectedCount);
            }
        });

        headCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel empties both the selection and the count, redraws the grid without marks,
                // and hides the header and the lock button.
                selectedList.clear();
                selectedCount = 0;
                if (gridAdapter != null)
                {
                    gridAdapter.setItems(mediaList, selectedList);
                }
                lockButton.setVisibility(View.GONE);
                selectHeadLayout.setVisibility(View.GONE);
            }
        });

        lockButton.setOnClickListener(lockClickListener);
    }

    private void updateSelectState(MediaItem mediaItem)
    {
        if (selectedList != null && selectedList.contains(mediaItem))
        {
            selectStateImage.setImageResource(R.mipmap.head_select);
        }
        else
        {
            selectStateImage.setImageResource(R.mipmap.head_unselect);
        }
    }

    private void enableTranslucentStatus()
    {
        // The translucent status flag exists only from API 19 (KitKat), so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void readAlbumKey()
    {
        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("key"))
        {
            albumKey = intent.getStringExtra("key");
        }
        else
        {
            // Without a "key" extra, the album key is "main".
            albumKey = "main";
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored while the locking animation is showing.
        if (lockingLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }

        // Closing the pager pushes the picks made there back to the grid, and shows the header and
        // lock button only if at least one item is selected.
        if (viewPager.getVisibility() == View.VISIBLE)
        {
            msgLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            if (gridAdapter != null)
            {
                gridAdapter.setSelectedItems(selectedList);
            }
            selectStateImage.setVisibility(View.GONE);
            if (selectedList != null && selectedList.size() > 0)
            {
                selectHeadLayout.setVisibility(View.VISIBLE);
                headSpaceText.setText(getString(R.string.select) + selectedCount);
                lockButton.setVisibility(View.VISIBLE);
            }
            else
            {
                lockButton.setVisibility(View.GONE);
            }
        }
        else
        {
            // Outside the pager, back finishes through onClientStateChanged(false), which sets no
            // result.
            onClientStateChanged(false);
        }
    }

    @Override
    protected void onDestroy()
    {
        App.getInstance().removeActivity(this);
        if (lockingAnimation != null && lockingAnimation.isAnimating())
        {
            lockingAnimation.cancelAnimation();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Analytics.onResume(this);
    }

    @Override
    public void onPageSelected(int position)
    {
        try
        {
            // Moving to a page updates the title to the file name, the select icon and the size
            // line, for example "1080*1920" for width 1080 and height 1920. Exceptions are caught
            // and printed.
            MediaItem mediaItem = mediaList.get(position);
            albumNameText.setText(new File(mediaItem.path).getName());
            updateSelectState(mediaList.get(position));
            spaceText.setText(getString(R.string.select) + selectedCount);
            sizeText.setText(mediaItem.width + "*" + mediaItem.height);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels)
    {
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onItemClick(MediaItem item, int index)
    {
        Analytics.logEvent("相册详情页","展示大图","",1);
        lockButton.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        // Builds a fresh pager adapter over the whole album list so that pager positions equal
        // list indexes, then opens it at the tapped index; the lock button and header stay hidden
        // while the pager is shown.
        pagerAdapter = new MediaDetailPagerAdapter(this, mediaList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(this);
        albumNameText.setText(new File(item.path).getName());
        selectStateImage.setVisibility(View.VISIBLE);
        updateSelectState(item);
        msgLayout.setVisibility(View.VISIBLE);
        spaceText.setText(getString(R.string.select) + selectedCount);
        sizeText.setText(item.width + "*" + item.height);
        selectHeadLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSelectClick(MediaItem item, int count, ArrayList<MediaItem> list, boolean add, ImageView selectView)
    {
        // The adapter's own selection list replaces selectedList. With add true the item is
        // toggled; with add false it is removed and the count lowered. Example: with two items
        // selected, tapping a third with add true makes the count 3 and shows the lock button,
        // which hides again once the list is empty.
        selectedList = list;
        selectHeadLayout.setVisibility(View.VISIBLE);
        if (add)
        {
            if (selectedList.contains(item))
            {
                selectView.setVisibility(View.GONE);
                this.selectedList.remove(item);
                headSpaceText.setText(getString(R.string.select) + --selectedCount);
            }
            else
            {
                selectView.setVisibility(View.VISIBLE);
                selectedList.add(item);
                headSpaceText.setText(getString(R.string.select) + ++selectedCount);
            }
        }
        else
        {
            headSpaceText.setText(getString(R.string.select) + --selectedCount);
            selectedList.remove(item);
            selectView.setVisibility(View.GONE);
        }

        if (selectedList.size() != 0)
        {
            lockButton.setVisibility(View.VISIBLE);
        }
        else
        {
            lockButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the album key, the full list and the selection to the caller with result code 3001,
     * then finishes; the selection is null if nothing was ever picked.
     */
    void returnToPager()
    {
        Log.e("back progress", "media grid dialog");
        Intent intent = new Intent();
        intent.putExtra("imPagerKey", albumKey);
        intent.putExtra("imList", mediaList);
        intent.putExtra("imSelectList", selectedList);
        setResult(3001,intent);
        finish();
    }

    @Override
    protected void onClientStateChanged(boolean allowed)
    {
        super.onClientStateChanged(allowed);
        // Result 1002 with "isShouldFinishPrePage" is set only when allowed is true; either way
        // the activity finishes.
        if (allowed)
        {
            Intent intent = new Intent();
            intent.putExtra("isShouldFinishPrePage", allowed);
            setResult(1002,intent);
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Analytics sees each result before the base class handles it.
        Analytics.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A click handler taking a View that ignores the click.
     */
    public void onNothingDone(View view)
    {
    }
}
