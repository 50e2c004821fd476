/*
 * Wires the new-album, import and camera buttons among its inflated children to an
 * OperateListener. The new-album button is shown only after setIsShouldShowAddAlbum(true). The
 * buttons are looked up in onFinishInflate, so the view must be inflated from a layout holding
 * those ids before refresh or the setter is called.
 */
package com.elravan.gallerylock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elravan.tool.gallerylock.R;

/**
 * The floating buttons of the vault: new album, hide photos and videos, camera. It is the root of
 * layout_operate.
 */
public class OperateView extends LinearLayout {

    private OperateListener listener;
    /**
     * Starts false, so the new-album button is hidden after inflation until a caller turns it on.
     */
    private boolean showAddAlbum = false;
    private View addAlbumButton;

    public interface OperateListener {
        void showCreateAlbumDialog();

        void openMediaList();

        void openCamera();
    }

    public OperateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addAlbumButton = findViewById(R.id.operateAddAlbum);
        addAlbumButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that arrives before a listener is set is ignored; the same holds for the
                // other two buttons.
                if (listener != null) {
                    listener.showCreateAlbumDialog();
                }
            }
        });
        findViewById(R.id.operateImport).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openMediaList();
                }
            }
        });
        findViewById(R.id.operateCamera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openCamera();
                }
            }
        });
        // Applies the current flag once the button exists.
        refresh();
    }

    public void setIsShouldShowAddAlbum(boolean show) {
        showAddAlbum = show;
        refresh();
    }

    public void setOnButtonClickEventListener(OperateListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        // Uses GONE rather than INVISIBLE, so the remaining buttons close up the space the
        // new-album button leaves.
        addAlbumButton.setVisibility(showAddAlbum ? VISIBLE : GONE);
    }
}
