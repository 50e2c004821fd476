/*
 * Shows an alert offering a newer version. Its update button calls the UpdateListener and cancel
 * only closes it. The listener is read at click time, so setUpdateListener may be chained after
 * build().
 */
package com.elravan.gallerylock.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elravan.tool.gallerylock.R;

/**
 * Offers a newer version. build() shows the dialog; its update button calls the listener.
 */
public class UpdateDialog {

    public interface UpdateListener {
        void onUpdate();
    }

    private final Context context;
    private UpdateListener listener;

    public UpdateDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows a new dialog on every call and returns this.
     */
    public UpdateDialog build() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.updateTitle)
                .setMessage(R.string.updateMessage)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, update only closes the dialog.
                        if (listener != null) {
                            listener.onUpdate();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        return this;
    }

    /**
     * Replaces any earlier listener, and null turns update into a plain close.
     */
    public UpdateDialog setUpdateListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }
}
