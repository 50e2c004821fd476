/*
 * show(preview, callback) rebuilds the content on every call: it sets the layout, loads a
 * thumbnail of the preview item, binds both buttons and then displays the dialog. Each button
 * dismisses first and then reports the choice.
 */
package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.tool.gallerylock.R;

/**
 * Asks whether the originals of a finished import are to be deleted from the gallery. It shows one
 * of them as a preview and answers true for "delete", false for "keep".
 */
public class DeleteConfirmDialog extends Dialog {

    public interface ConfirmCallback {
        void onConfirm(Boolean flag);
    }

    public DeleteConfirmDialog(Context context) {
        super(context);
    }

    public void show(MediaItem preview, final ConfirmCallback callback) {
        setContentView(R.layout.layout_delete_confirm);
        ImageView previewImage = (ImageView) findViewById(R.id.deletePreview);
        // A null preview leaves the image as the layout defines it; videos get a frame thumbnail
        // and other items the placeholder loader.
        if (preview != null) {
            if (preview.isVideo) {
                ThumbnailUtil.loadVideoThumbnail(getContext(), preview.path, previewImage);
            } else {
                ThumbnailUtil.loadPlaceholderThumbnail(getContext(), preview.path, previewImage);
            }
        }
        findViewById(R.id.deleteConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The callback is called without a null check, so callers must always pass one.
                callback.onConfirm(true);
            }
        });
        findViewById(R.id.deleteKeep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onConfirm(false);
            }
        });
        show();
    }
}
