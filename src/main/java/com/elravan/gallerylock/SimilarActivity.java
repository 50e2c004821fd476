/*
 * Shows groups of similar photos found by a scan and lets the user move the checked ones to the
 * recycle manager. initContent builds a three-column grid in which title rows span the full width.
 * One second later it starts the scan on a worker thread, and each group found is appended through
 * showSimilarGroups as a title row followed by its images. items is the list the adapter shows and
 * allItems mirrors it in the same order, and both are grown inside runOnUiThread posts. A delete
 * first passes the payment and trial check in confirmDelete, then deleteSelected hands the work to
 * deleteRunnable on another thread, guarded by the deleting flag.
 */
package com.elravan.gallerylock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.client.Analytics;
import com.android.data.model.RecycleItem;
import com.android.recycle.data.RecycleManager;
import com.android.media.recycle.SimilarScanner;
import com.elravan.gallerylock.adapter.SimilarAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.dialog.TipDialog;
import com.elravan.gallerylock.tool.DataHolder;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentGridLayoutManager;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SimilarActivity extends BaseActivity implements View.OnClickListener,
        SimilarAdapter.SimilarListener{

    //等待遮罩层
    private RelativeLayout loadingLayout;

    //展示总占用空间
    private TextView totalSizeText;

    //图片列表
    private RecyclerView recycleView;
    /**
     * Created in initContent over the items list, so adding to items and then notifying the
     * adapter is how new rows appear.
     */
    private SimilarAdapter adapter = null;

    /**
     * Created with the activity on the main thread; it is used only to delay the start of the scan
     * by one second.
     */
    private Handler handler = new Handler();

    //子线程runnable  启动快速相似照片搜索任务
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the thread started from initContent, so the scan is driven off the UI thread
            // and its results reach the views through runOnUiThread.
            loadSimilarImages();
        }
    };

    //图片列表 第一项 为标题
    private ArrayList<RecycleItem> items = new ArrayList<>();
    //图片列表 全部预览图集合
    private ArrayList<RecycleItem> allItems = new ArrayList<>();
    //总占用空间
    private long totalSize;

    //试用提示 UI
    private LinearLayout tryTipLayout;
    private TextView tryTipText;//"对未付费用户进行 x 天试用"

    //删除子线程 runnable
    private boolean deleting = false;
    /**
     * Runs on the worker thread started by deleteSelected. Only checked items of image type are
     * recycled, so title rows are never passed to the manager. Each removal posts its own UI
     * update, so the list and size shrink item by item. The lists and the deleting flag are
     * changed on the UI thread only, after the last removal.
     */
    private Runnable deleteRunnable = new Runnable() {
        @Override
        public void run() {
            RecycleManager manager = RecycleManager.getInstance(getApplicationContext());
            final ArrayList<RecycleItem> list = new ArrayList<>();
            for (int i = 0; i < allItems.size(); i++) {
                RecycleItem item = allItems.get(i);
                if ((item.checked) && (item.viewType == RecycleItem.TYPE_IMAGE)) {
                    // totalSize drops here on the worker thread before this item's UI update is
                    // posted, so each posted update shows whatever total is left when it runs.
                    totalSize = (totalSize - item.size);
                    list.add(item);
                    // Final local captured by the posted runnable below.
                    final RecycleItem run_item = item;
                    // The item goes to the recycle manager before its adapter row is removed.
                    manager.addItem(item);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.removeItem(run_item);
                            }
                            if (totalSizeText != null) {
                                totalSizeText.setText(formatSize(totalSize));
                            }
                        }
                    });
                }
            }
            //删除操作后，清空内存旧数据，保证列表数据更新
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removal waits until after the loop, so the worker never changes allItems
                    // while it walks that list by index.
                    for (RecycleItem item : list) {
                        allItems.remove(item);
                    }
                    if (adapter != null) {
                        // items is taken back from the adapter after its removeItem calls, so the
                        // adapter's list stays the one that is shown.
                        items = adapter.getItems();
                    }
                    // Delete and item taps are ignored while this is true, so only one delete
                    // thread runs at a time and no tap indexes the lists while they shrink.
                    deleting = false;
                    // Cleared after each delete completes, so later readers of AlbumCache don't
                    // reuse what was cached before it.
                    AlbumCache.getInstance().clear();
                }
            });
        }
    };



    /**
     * Converts bytes to megabytes with one decimal and no unit label; e.g. 1,572,864 bytes / 1024
     * / 1024 = 1.5, shown as "1.5".
     */
    private String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        float fSize = (float) size / 1024 / 1024;
        return String.valueOf(df.format(fSize));
    }

    /**
     * View and list changes are posted to the UI thread because this is called from the scan
     * started on a worker thread. The loading overlay is hidden even when list is null. Every call
     * adds its own title row and checks every image but the group's kept one.
     */
    private void showSimilarGroups(ArrayList<ArrayList<RecycleItem>> results, ArrayList<RecycleItem> list, final long size) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((loadingLayout != null) && (loadingLayout.getVisibility() == View.VISIBLE)) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        });

        // A null list, as passed from the SecurityException path, ends here once the overlay is
        // hidden, and totalSize is left unchanged.
        if (list == null) {
            return;
        }
        // Each call replaces totalSize with its size argument rather than adding to it.
        totalSize = size;

        // Built here but appended in a posted runnable; runOnUiThread calls from one thread run in
        // order, so the title lands before this group's images.
        final RecycleItem titleItem = new RecycleItem();
        titleItem.setType(RecycleItem.TYPE_TITLE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.add(titleItem);
                allItems.add(titleItem);
                if (adapter != null) {
                    adapter.notifyItemInserted(items.size() - 1);
                }
            }
        });

        for (final RecycleItem item : list) {
            item.setType(RecycleItem.TYPE_IMAGE);
            item.setChecked(!item.normal);//Default checked, all but the one kept
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        items.add(item);
                        allItems.add(item);
                        if (adapter != null) {
                            adapter.notifyItemInserted(items.size() - 1);
                        }
                        if (recycleView != null) {
                            // Scrolls to each newly added image so the grid follows the scan as it
                            // fills.
                            recycleView.scrollToPosition(items.size() - 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (totalSizeText != null) {
                    // Shows the size passed for this group, formatted by formatSize.
                    totalSizeText.setText(formatSize(size));
                }
            }
        });
    }

    /**
     * A SecurityException from the scan is printed and the loading overlay hidden, so the screen
     * stays open with whatever was shown.
     */
    private void loadSimilarImages() {
        try {
            // Each group is forwarded to showSimilarGroups; onComplete only hides the overlay, so
            // the overlay also goes away when no group is reported.
            new SimilarScanner().scan(this, new SimilarScanner.ScanListener() {
                @Override
                public void onStart() {}

                @Override
                public void onProgress(int resultCode, ArrayList<RecycleItem> list) {}

                @Override
                public void onGroupFound(int resultCode, ArrayList<RecycleItem> list, ArrayList<ArrayList<RecycleItem>> results, long totalImageSize) {
                    showSimilarGroups(results, list, totalImageSize);
                }

                @Override
                public void onComplete(ArrayList<RecycleItem> list, ArrayList<ArrayList<RecycleItem>> results, long totalImagesSize, long totalCount) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((loadingLayout != null) && (loadingLayout.getVisibility() == View.VISIBLE)) {
                                loadingLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                @Override
                public void onPartialResult(int resultCode, ArrayList<RecycleItem> list) {}
            });
        } catch (SecurityException e) {
            e.printStackTrace();
            showSimilarGroups(null, null, 0);
        }
    }

    //删除相似照片：付费状态 与 试用状态 处理
    private void confirmDelete(){
        // 非付费状态
        if(!PaymentState.isPaid(SimilarActivity.this)) {
            //已过试用期
            if (isInvalidTryDays(getTryDaysLeft(SimilarActivity.this))) {
                // Logged only when an unpaid user's trial count is out of range, right before the
                // payment dialog is shown.
                Analytics.logEvent("相似图片","付费弹窗","展示",1);
                //弹出付费界面
                new TipDialog(SimilarActivity.this).show().setListener(new TipDialog.TipDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming the dialog opens AdvancedActivity through onTip, and the
                        // delete itself does not run.
                        onTip(null);
                    }
                });
                return;
            }
        }

        deleteSelected();
    }

    private void deleteSelected() {
        if (deleting) {
            return;
        }
        deleting = true;
        // Every entry of allItems, including title rows and unchecked images, is appended to the
        // holder's upload list before the delete starts.
        ArrayList<RecycleItem> uploadList = DataHolder.getInstance().getUploadList();
        for (RecycleItem item : allItems) {
            uploadList.add(item);
        }
        DataHolder.getInstance().setUploadList(uploadList);
        // deleting stays true until the last UI post of deleteRunnable resets it.
        new Thread(deleteRunnable).start();
    }


    //获得软件试用期剩余时间
    public int getTryDaysLeft(Context context) {
        // The first call stores the current time as the trial start, and later calls reuse it.
        long TRY_TIME = (Long) AppUtils.getSetting(context, "invaderTryTime", Long.valueOf(-1L));
        if (TRY_TIME == -1L){
            AppUtils.saveSetting(context, "invaderTryTime", Long.valueOf(TRY_TIME = System.currentTimeMillis()));
        }
        final int TRIAL_DAYS = 7;//试用7天
        // E.g. if daysSince gives 3, the result is 7 - 3 = 4; if it gives 8, the result is -1,
        // which isInvalidTryDays treats as out of range.
        return (int)(TRIAL_DAYS - AppUtils.daysSince(TRY_TIME));
    }

    /**
     * Toggles the checked flag at the same position in both items and allItems, which relies on
     * the two lists keeping the same order, so taps are ignored while a delete shrinks them. An
     * out-of-range position is only printed, and by then the icon has already been swapped.
     */
    @Override
    public void onItemClick(int position, RecycleItem item, ImageView iconImage) {
        if (deleting) {
            return;
        }
        try {
            boolean checked;
            // The new state is the opposite of the tapped item's flag, not of the flag on
            // items.get(position).
            if (item.checked) {
                iconImage.setImageResource(R.mipmap.select_off);
                RecycleItem shown = items.get(position);
                checked = false;
                shown.checked = false;
                allItems.get(position).checked = false;
            } else {
                iconImage.setImageResource(R.mipmap.select_on);
                RecycleItem shown = items.get(position);
                checked = true;
                shown.checked = true;
                allItems.get(position).checked = true;
            }
            item.checked = checked;
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }


    }

    public boolean isInvalidTryDays(int daysLeft) {
        // Only 0 through 7 count as valid; e.g. 0 passes while -1 and 8 fail. A value above 7
        // would need daysSince to be negative.
        return daysLeft > 7 || daysLeft < 0 ;
    }

    @Override
    protected void initContent() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.ashbin).setOnClickListener(this);
        findViewById(R.id.deleteBtn).setOnClickListener(this);

        //等待遮罩层（遍历过程）
        loadingLayout = (RelativeLayout) findView(R.id.layoutLoading);
        //展示总占用空间
        totalSizeText = (TextView) findView(R.id.totalSize);
        //图片列表
        recycleView = (RecyclerView) findView(R.id.recycleView);
        //try tip UI
        tryTipLayout = (LinearLayout)findView(R.id.layoutTryTip);
        tryTipText = (TextView)findView(R.id.tryTipText);

        //配置列表View
        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
            @Override
            public int getSpanSize(int position) {
                // Title rows span all three columns so each group starts on its own line, and each
                // image takes one cell.
                if (adapter.getItemViewType(position) == RecycleItem.TYPE_TITLE ) {
                    return 3;
                } else {
                    return 1;
                }
            }
        });
        recycleView.setLayoutManager(layoutManager);
        adapter = new SimilarAdapter(this, items);
        recycleView.setAdapter(adapter);
        adapter.setListener(this);
        //开启异步加载，快速相似照片搜索
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After one second the scan starts on a new thread rather than on the main thread
                // this handler posts to.
                new Thread(loadRunnable).start();
            }
        }, 1000);

        //付费？， 剩余天数
        if(PaymentState.isPaid(SimilarActivity.this)) {//已付费，无需显示剩余天数，试用引导
            if (tryTipLayout != null) {
                tryTipLayout.setVisibility(View.GONE);
            }
        } else {
            //试用期天数>7,则天数置0，正常情况下不会大于7
            int triedDay = getTryDaysLeft(this);
            // getTryDaysLeft above also records the trial start on the first unpaid visit; an
            // out-of-range count, including an expired trial, is shown as 0 days.
            if(isInvalidTryDays(triedDay)){
                triedDay = 0;
            }
            if( tryTipText != null){
                tryTipText.setText(getString(R.string.tryTip,triedDay));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the shared unlocked flag before leaving by the back key; the on-screen back button
        // calls finish() and skips this.
        PaymentState.unlocked = true;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.ashbin:
                Analytics.logEvent("相似图片","进入回收站","",1);
                startActivity(new Intent(this,RecycleActivity.class));
                break;
            case R.id.deleteBtn:
                Analytics.logEvent("相似图片","删除相似图片","",1);
                if(!PaymentState.isPaid(SimilarActivity.this)) {
                    // Unpaid users also log a placement before the payment check runs.
                    Analytics.logPlacement("custom");
                }

                confirmDelete();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar);
        // Registered with App here and removed in onDestroy, so the two calls must stay paired.
        App.getInstance().addActivity(this);
        initContent();
        Analytics.logEvent("相似图片","页面展示","",1);
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
        // Hides the trial tip once payment is made, e.g. on return from AdvancedActivity.
        if (PaymentState.isPaid(this) && tryTipLayout != null){
            tryTipLayout.setVisibility(View.GONE);
        }
    }

    //付费项 定制化文字点击事件，跳转到付费Activity
    public void onTip(View view) {
        // Also the dialog's confirm action, where it is called with a null view.
        startActivity(new Intent(this, AdvancedActivity.class).putExtra("TAG","tag"));
    }

}
