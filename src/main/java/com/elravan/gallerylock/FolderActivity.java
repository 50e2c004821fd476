/*
 * Shows one album in a RecyclerView whose layout cycles through grid, list and staggered, with a
 * ViewPager over it for full-screen preview. The same items list is handed to FolderAdapter and
 * PreviewPagerAdapter, and a grid position is used directly as a pager page. selectedItems is
 * given to the adapter as the same object, so it is only ever changed in place. Unhide and delete
 * hand a copy of the selection to a worker thread. Back closes the preview first, then leaves
 * selection, then leaves the screen.
 */
package com.elravan.gallerylock;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.adapter.FolderAdapter;
import com.elravan.gallerylock.adapter.PreviewPagerAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.DataHolder;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.event.ProgressNotifier;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentGridLayoutManager;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentLinearLayoutManager;
import com.elravan.gallerylock.tool.media.VaultService;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One album: the "key" extra names it and DataHolder's image list holds its items. A tap
 * previews an item full screen; a long press starts selection, whose bar unhides, deletes to the
 * recycle bin or shares the selected items.
 */
public class FolderActivity extends BaseActivity implements FolderAdapter.FolderItemListener {

    /**
     * The layout button steps through these constants by ordinal and wraps around, so their
     * declared order is the cycle order.
     */
    public enum LayoutMode {
        GRID, LINEAR, STAGGERED
    }

    private String albumKey;
    private ArrayList<Vault> items;
    private final ArrayList<Vault> selectedItems = new ArrayList<>();
    private boolean selectionMode = false;
    private LayoutMode layoutMode = LayoutMode.GRID;

    private RecyclerView recyclerView;
    private ViewPager viewPager;
    private TextView albumNameText;
    private LinearLayout operateLayout;
    private FolderAdapter adapter;
    private PreviewPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        App.getInstance().addActivity(this);
        initContent();
    }

    @Override
    protected void initContent() {
        albumKey = getIntent().getStringExtra("key");
        items = DataHolder.getInstance().getImageList();

        recyclerView = (RecyclerView) findView(R.id.recycleView);
        viewPager = (ViewPager) findView(R.id.viewPager);
        albumNameText = (TextView) findView(R.id.albumName);
        operateLayout = (LinearLayout) findView(R.id.layoutOperate);
        findView(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findView(R.id.layoutMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: from STAGGERED (ordinal 2), (2 + 1) % 3 = 0 gives GRID again.
                setLayoutMode(LayoutMode.values()[(layoutMode.ordinal() + 1) % LayoutMode.values().length]);
            }
        });
        findView(R.id.unhide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unhideSelected();
            }
        });
        findView(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        findView(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelected();
            }
        });

        adapter = new FolderAdapter(this);
        adapter.setListener(this);
        adapter.setSelectedItems(selectedItems);
        pagerAdapter = new PreviewPagerAdapter(this);
        pagerAdapter.setItems(items);
        pagerAdapter.setTapListener(new PreviewPagerAdapter.OnPageTapListener() {
            @Override
            public void onPageTap() {
                viewPager.setVisibility(View.GONE);
            }
        });
        viewPager.setAdapter(pagerAdapter);
        // Runs after both adapters are built, because setLayoutMode loads items into adapter.
        setLayoutMode(LayoutMode.GRID);
        showTitle();
    }

    private void setLayoutMode(LayoutMode mode) {
        layoutMode = mode;
        adapter.setViewMode(mode);
        if (mode == LayoutMode.GRID) {
            // The grid uses three columns; the staggered mode below uses two vertical columns.
            recyclerView.setLayoutManager(new WrapContentGridLayoutManager(this, 3));
        } else if (mode == LayoutMode.LINEAR) {
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        }
        // Holders keep the mode they were built with; setting the adapter again drops them.
        recyclerView.setAdapter(adapter);
        // Passing the current selectionMode keeps a running selection's look across a layout
        // change, since selectedItems is not touched here.
        adapter.setItemsWithSelection(items, selectionMode);
    }

    private void setSelectionMode(boolean on) {
        selectionMode = on;
        // Entering and leaving selection both start from nothing selected, so the title count
        // restarts at zero.
        selectedItems.clear();
        adapter.setSelectionMode(on);
        operateLayout.setVisibility(on ? View.VISIBLE : View.GONE);
        showTitle();
    }

    private void showTitle() {
        // In selection mode the title is the select string followed by the count, e.g. three
        // picked items append "3".
        albumNameText.setText(selectionMode ? getString(R.string.select) + selectedItems.size() : albumName());
    }

    /** The reserved albums show under their names, as on the vault's tiles; others under their own. */
    private String albumName() {
        if ("main".equals(albumKey)) return getString(R.string.nameMainAlbum);
        if ("video".equals(albumKey)) return getString(R.string.nameVideoAlbum);
        if ("important".equals(albumKey)) return getString(R.string.nameImportantAlbum);
        // A key that matches none of the reserved names is shown exactly as it came in.
        return albumKey;
    }

    @Override
    public void onItemClick(int position, Vault item, ImageView checkBox) {
        if (selectionMode) {
            // remove returns false when the item was not selected, so one tap toggles it, and the
            // list never holds the same item twice.
            if (!selectedItems.remove(item)) {
                selectedItems.add(item);
            }
            // Only the tapped row is rebound, to redraw its check state.
            adapter.notifyItemChanged(position);
            showTitle();
        } else {
            viewPager.setVisibility(View.VISIBLE);
            // The tapped position opens the same position in the pager, which relies on both
            // adapters holding the same items in the same order.
            viewPager.setCurrentItem(position, false);
        }
    }

    @Override
    public void onItemLongClick(int position, Vault item, ImageView checkBox) {
        if (!selectionMode) {
            // Turning selection on clears selectedItems first, so the click below leaves exactly
            // the pressed item selected.
            setSelectionMode(true);
        }
        onItemClick(position, item, checkBox);
    }

    /**
     * Moves the selection back to its original paths on a worker thread and returns to the vault,
     * whose top bar shows the progress and whose dialog shows the end.
     */
    private void unhideSelected() {
        if (selectedItems.isEmpty()) {
            return;
        }
        // The worker gets a snapshot, so taps on the UI thread while it runs cannot change the
        // list it walks.
        final ArrayList<Vault> checked = new ArrayList<>(selectedItems);
        // The application context is used because this screen finishes right after starting the
        // thread, and the worker outlives it.
        final Context context = getApplicationContext();
        // The total sent is the selection size with zero done, e.g. 4 items gives
        // notifyProgress(4, 0, ""), sent before any item is moved.
        ProgressNotifier.getInstance().notifyProgress(checked.size(), 0, "");
        ProgressNotifier.getInstance().notifyState(1, albumKey);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // FileOperation reports to ProgressNotifier only while a listener is given.
                VaultService.encryptEntriesWithProgress(context, items, checked, new VaultService.ProgressListener() {
                    @Override
                    public void onProgress(double progress) {
                    }
                }, albumKey);
            }
        }).start();
        // Does not wait for the worker; the thread keeps running after this screen is gone.
        finish();
    }

    /**
     * Moves the selection into the recycle bin on a worker thread, then saves the album's list.
     */
    private void deleteSelected() {
        if (selectedItems.isEmpty()) {
            return;
        }
        final ArrayList<Vault> checked = new ArrayList<>(selectedItems);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                VaultService.encryptEntries(context, items, checked);
                // The album's list is saved after the move, and the cached album data is then
                // dropped, so later reads come from the store just written.
                AlbumStore.getInstance(context).put(albumKey, items);
                AlbumCache.getInstance().invalidate(albumKey);
                AlbumCache.getInstance().clear();
                // The UI changes go back to the main thread; clearing the selection here does not
                // affect the worker, which used its own copy.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSelectionMode(false);
                        pagerAdapter.updateItems(items);
                    }
                });
            }
        }).start();
    }

    private void shareSelected() {
        if (selectedItems.size() == 1) {
            AppUtils.sharePicture(this, selectedItems.get(0).encryptPath);
        } else if (selectedItems.size() > 1) {
            ArrayList<String> uris = new ArrayList<>();
            for (Vault item : selectedItems) {
                uris.add(Uri.fromFile(new File(item.encryptPath)).toString());
            }
            AppUtils.shareMultiple(this, uris);
        }
        setSelectionMode(false);
    }

    @Override
    public void onBackPressed() {
        // The checks run in this order, so one back press undoes only the topmost state.
        if (viewPager.getVisibility() == View.VISIBLE) {
            viewPager.setVisibility(View.GONE);
        } else if (selectionMode) {
            setSelectionMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
