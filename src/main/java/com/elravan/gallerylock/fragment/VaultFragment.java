/*
 * Shows the vault's albums in a two-column grid and handles the adapter's callbacks for opening an
 * album, opening the recycle bin and deleting an album. A delete is confirmed in a dialog and
 * removed from AlbumStore and its saved key list on the main thread. A worker thread then decrypts
 * the album's files, adds them to RecycleManager and posts message 1002 to deleteHandler. That
 * handler hides the progress dialog and updates the grid using removedIndex and lastIndex, which
 * the dialog callback set beforehand.
 */
package com.elravan.gallerylock.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.data.model.RecycleItem;
import com.android.recycle.data.RecycleManager;
import com.elravan.gallerylock.FolderActivity;
import com.elravan.gallerylock.RecycleActivity;
import com.elravan.gallerylock.adapter.AlbumAdapter;
import com.elravan.gallerylock.base.BaseFragment;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.gallerylock.tool.DataHolder;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentGridLayoutManager;
import com.elravan.gallerylock.tool.media.VaultService;
import com.elravan.gallerylock.view.decoration.GridSpacingDecoration;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.util.ArrayList;

public class VaultFragment extends BaseFragment implements AlbumAdapter.OnAlbumActionListener {

    private AlbumAdapter adapter = null;
    private int removedIndex = 0;
    private int lastIndex;
    private RecyclerView recyclerView;
    private View rootView;

    /**
     * Built with no looper argument, so it runs on the looper of the thread that creates the
     * fragment; the delete worker posts here to get back to that thread.
     */
    private Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1002 is the only code handled, and the delete worker in onAlbumDeleteRequest is its
            // only sender.
            if (msg.what == 1002) {
                hideProgress();
                // The vault screen may be gone by now; a detached fragment has no string or toast.
                if (isAdded()) {
                    showToast(getActivity(), getString(R.string.deletedGallery));
                }
                if (adapter != null) {
                    // Both indices were taken before the key list shrank; the removal is announced
                    // first, then the position at lastIndex is redrawn.
                    adapter.notifyItemRemoved(removedIndex);
                    adapter.notifyItemChanged(lastIndex);
                }
            }
        }
    };

    /**
     * Needs rootView inflated already, which is why onCreateView calls it; the listener is
     * registered once the adapter is attached.
     */
    private void initRecycler() {
        recyclerView = (RecyclerView) findViewInRoot(rootView, R.id.mRecycleView);
        adapter = new AlbumAdapter(getActivity());
        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, DisplayUtils.dpToPx(getActivity(), 8.0F), true));
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    /**
     * Redraws one cell; before onCreateView there is no adapter and the call does nothing.
     */
    public void refreshItem(int index) {
        if (adapter != null) {
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * The file list goes through the DataHolder singleton, and only the folder name travels in the
     * intent as the "key" extra.
     */
    @Override
    public void onAlbumOpen(final String folder, final ArrayList<Vault> files) {
        DataHolder.getInstance().setImageList(files);
        Intent intent = new Intent(getActivity(), FolderActivity.class);
        intent.putExtra("key", folder);
        startActivity(intent);
    }

    /**
     * Nothing changes until the positive button is pressed; the negative button only dismisses the
     * dialog.
     */
    @Override
    public void onAlbumDeleteRequest(final String folder, final ArrayList<Vault> files, final ArrayList<String> keys) {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.deleteTxMsg).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteHandler reads these two fields later, and the index is taken before
                // keys.remove so it still points at the removed slot. For example, 5 keys give
                // lastIndex 3.
                removedIndex = keys.indexOf(folder);
                lastIndex = keys.size() - 2;
                // A folder missing from keys stops here, before any store write, so no progress
                // dialog appears and deleteHandler gets no message.
                if (removedIndex < 0) {
                    return;
                }
                // The album is dropped from AlbumStore, then from the in-memory key list, and the
                // shortened list is saved back under "keys".
                AlbumStore.getInstance(getActivity()).removeAlbum(folder);
                keys.remove(folder);
                AlbumStore.getInstance(getActivity()).put("keys", keys);
                showProgress(getActivity(), "", getString(R.string.beingDelete));
                // Decryption and recycle-bin entries run off the main thread. Each file becomes a
                // RecycleItem with its path, file name and type, and both long fields set to 0.
                // The worker keeps the activity, as the screen may be left while it runs.
                final Context context = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // With null files nothing is decrypted or recycled, but the message below
                        // is still sent so the progress dialog is hidden.
                        if (files != null) {
                            VaultService.decryptEntries(context, files);
                            RecycleManager recycleManager = RecycleManager.getInstance(context);
                            for (Vault item : files) {
                                recycleManager.addItem(new RecycleItem(item.path, 0l, new File(item.path).getName(), 0l, item.type));
                            }
                        }
                        if (deleteHandler != null) {
                            // The one-second delay keeps the progress dialog up at least that long
                            // after the work finishes.
                            deleteHandler.sendEmptyMessageDelayed(1002, 1000);
                        }
                    }
                }).start();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    /**
     * The key and file list are ignored; RecycleActivity starts with no extras.
     */
    @Override
    public void onRecycleBinOpen(String key, ArrayList<RecycleItem> files) {
        startActivity(new Intent(getActivity(), RecycleActivity.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_vault, container, false);
        // Must follow the inflate, since initRecycler finds the RecyclerView inside rootView.
        initRecycler();
        return rootView;
    }

    /**
     * Like insertItem and refreshItem, this is ignored when called before onCreateView.
     */
    public void setItems(ArrayList<String> albums) {
        if (adapter != null) {
            adapter.setAlbumNames(albums);
        }
    }

    /**
     * Only notifies the adapter, so the new entry must already be in the adapter's data at that
     * index.
     */
    public void insertItem(int index) {
        if (adapter != null) {
            adapter.notifyItemInserted(index);
        }
    }
}
