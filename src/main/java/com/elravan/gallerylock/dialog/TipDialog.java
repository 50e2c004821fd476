/*
 * Shows an alert that the trial is over, with an upgrade button that calls the TipDialogListener
 * and a cancel button that only closes it. The listener is read at click time, so it can be set
 * after show().
 */
package com.elravan.gallerylock.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elravan.tool.gallerylock.R;

/**
 * Tells that the free trial is over and offers the upgrade. show() returns this dialog so the
 * caller can set the listener that runs on confirm.
 */
public class TipDialog {

    public interface TipDialogListener {
        void onConfirm();
    }

    private final Context context;
    private TipDialogListener listener;

    public TipDialog(Context context) {
        this.context = context;
    }

    /**
     * Every call shows a new dialog at once and returns this.
     */
    public TipDialog show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.trialOver)
                .setMessage(R.string.trialOverMessage)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, upgrade only closes the dialog.
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        return this;
    }

    public TipDialog setListener(TipDialogListener listener) {
        this.listener = listener;
        return this;
    }
}
