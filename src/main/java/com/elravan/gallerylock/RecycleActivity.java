/*
 * Shows recycle-bin items from RecycleManager in a three-column grid and lets the user recover or
 * permanently delete a selection. A long press or the edit button turns editMode on, which shows
 * the action bar and puts the adapter into select mode. In select mode, taps add items to or
 * remove them from the adapter's selection list, and this activity holds that same list in
 * selectedItems. Recover and delete both leave edit mode and show a progress dialog. On a worker
 * thread they remove each selected item from recycleItems while calling the manager. Back on the
 * UI thread they give the list back to the adapter, clear AlbumCache and hide the progress dialog.
 * The path text shows the SD card's Recover folder and opens that folder through
 * AppUtils.pickFile.
 */
package com.elravan.gallerylock;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.Analytics;
import com.android.data.model.RecycleItem;
import com.android.recycle.data.RecycleManager;
import com.elravan.gallerylock.adapter.RecycleBinAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentGridLayoutManager;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import java.util.ArrayList;

public class RecycleActivity extends BaseActivity implements View.OnClickListener, RecycleBinAdapter.RecycleBinListener {

    private RecyclerView recyclerView;
    private RecycleBinAdapter adapter;
    /**
     * The manager's item list, loaded in initContent. recoverSelected and deleteSelected remove
     * items from it in place.
     */
    private ArrayList<RecycleItem> recycleItems;
    private RecycleManager recycleManager;
    private LinearLayout deleteBar;

    /**
     * True while the action bar is visible and the adapter is in select mode. Item taps are
     * ignored while it is false.
     */
    private boolean editMode = false;

    /**
     * Null until the first tap in edit mode. After that it is the same list object the adapter
     * passes to onItemClick, so changes made through this field change the adapter's selection.
     */
    private ArrayList<RecycleItem> selectedItems;

    private TextView pathText;

    /**
     * 沉浸式状态栏
     */
    private void makeStatusBarTranslucent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void toggleEditMode() {
        // An empty bin never enters edit mode, so the action bar never appears over an empty grid.
        if (recycleItems == null || recycleItems.size() == 0) {
            return;
        }

        if (editMode) {
            editMode = false;
            deleteBar.setVisibility(View.GONE);
        } else {
            editMode = true;
            deleteBar.setVisibility(View.VISIBLE);
        }

        if (adapter != null) {
            adapter.setSelectMode(editMode);
        }
    }

    /**
     * Edit mode is left and the bar hidden before the worker starts, so the buttons cannot be
     * pressed again while items move.
     */
    private void recoverSelected() {
        editMode = false;
        deleteBar.setVisibility(View.GONE);

        // The manager is normally set in initContent; this fetches it again only if the field is
        // null.
        if (recycleManager == null) {
            recycleManager = RecycleManager.getInstance(getApplicationContext());
        }
        showProgress("", getString(R.string.recovering));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no selection yet, the progress dialog is still hidden. The hide call is
                // routed through runOnUiThread because this code runs on the worker thread.
                if (selectedItems == null) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });

                    return;
                }
                //recover
                for (RecycleItem item : selectedItems) {
                    // Each item is removed from the list the grid shows and then passed to the
                    // manager to recover.
                    recycleItems.remove(item);
                    recycleManager.recover(item);
                }

                if (selectedItems != null) {
                    // Clearing this list also empties the adapter's selection, because both refer
                    // to the same object.
                    selectedItems.clear();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            // Passing false puts the adapter out of select mode, matching
                            // editMode, which was set to false above.
                            adapter.setSelectModeAndItems(false, recycleItems);
                        }
                        AlbumCache.getInstance().clear();
                        hideProgress();
                    }
                });
            }
        }).start();

    }

    /**
     * Works the same way as recoverSelected but calls the manager's delete. A null selection skips
     * the loop but still refreshes the adapter and hides the progress dialog.
     */
    private void deleteSelected() {
        editMode = false;
        deleteBar.setVisibility(View.GONE);

        if (recycleManager == null) {
            recycleManager = RecycleManager.getInstance(getApplicationContext());
        }

        showProgress("", getString(R.string.beingDelete));

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (selectedItems != null) {
                    //delete
                    for (RecycleItem item : selectedItems) {
                        recycleItems.remove(item);
                        recycleManager.delete(item);
                    }

                    if (selectedItems != null) {
                        selectedItems.clear();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.setSelectModeAndItems(false, recycleItems);
                        }
                        AlbumCache.getInstance().clear();
                        hideProgress();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onItemClick(int position, RecycleItem item, ImageView selectView, ArrayList<RecycleItem> selectList) {

        if (!editMode) {
            return;
        }

        // Keeps a reference to the adapter's own selection list, so recover and delete act on
        // exactly what is checked.
        selectedItems = selectList;

        // Toggles membership. A selected item is removed and its icon switches to select_off;
        // otherwise it is added with select_on.
        if (selectList.contains(item)) {
            //remove
            selectList.remove(item);
            selectView.setImageResource(R.mipmap.select_off);
        } else {
            //add
            selectList.add(item);
            selectView.setImageResource(R.mipmap.select_on);
        }
    }

    @Override
    public void onItemLongClick(int position, RecycleItem item, ImageView selectView, ArrayList<RecycleItem> selectList) {
        // A long press only enters edit mode. It neither leaves edit mode nor selects the pressed
        // item.
        if (!editMode) {
            toggleEditMode();
        }
    }

    @Override
    protected void initContent() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.recover).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        pathText = (TextView) findView(R.id.recyclePath);
        pathText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The label is the recoverPath string followed by the SD card path and "Recover/". onClick
        // opens the same folder.
        pathText.setText(getString(R.string.recoverPath) + AppUtils.getSdCardPath() + "Recover/");
        pathText.setOnClickListener(this);

        recyclerView = (RecyclerView) findView(R.id.recycleView);
        deleteBar = (LinearLayout) findView(R.id.layoutDeal);
        WrapContentGridLayoutManager gridLayoutManager = new WrapContentGridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        // recycleItems is still null at this point; setItems below gives the adapter the loaded
        // list.
        adapter = new RecycleBinAdapter(this, recycleItems);
        recyclerView.setAdapter(adapter);

        adapter.setListener(this);

        recycleManager = RecycleManager.getInstance(getApplicationContext());
        recycleItems = recycleManager.getRecycleItems();

        adapter.setItems(recycleItems);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.edit:
                Analytics.logEvent("回收站", "编辑按钮", "", 1);
                toggleEditMode();
                break;
            case R.id.recover:
                //恢复已删图片
                Analytics.logEvent("回收站", "恢复已删图片", "", 1);
                recoverSelected();
                break;
            case R.id.delete:
                Analytics.logEvent("回收站", "彻底删除图片", "", 1);
                deleteSelected();
                break;

            case R.id.recyclePath:
                Analytics.logEvent("回收站", "跳转垃圾箱的文件夹", "", 1);
                AppUtils.pickFile(this, AppUtils.getSdCardPath() + "Recover/");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ashbin);
        App.getInstance().addActivity(this);
        initContent();
        makeStatusBarTranslucent();
        Analytics.logEvent("回收站", "页面展示", "", 1);
        // Sets the shared PaymentState.unlocked flag to true every time this screen is created.
        PaymentState.unlocked = true;
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made with App in onCreate.
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
