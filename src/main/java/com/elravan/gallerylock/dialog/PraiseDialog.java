/*
 * Builds and shows at once a rating prompt with a rate button and a later button, and reports the
 * choice through the PraiseCallback given to setCallback. The listeners read the callback field
 * only when the user acts, so setCallback may be chained after build() as long as it runs before a
 * button is pressed.
 */
package com.elravan.gallerylock.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elravan.tool.gallerylock.R;

/**
 * Asks for a rating. build() shows the dialog; rating reports onRated(true) and onPraise(),
 * "later" reports onLater(), and closing it otherwise reports onCancel().
 */
public class PraiseDialog {

    /**
     * Rating fires onRated(true) and then onPraise(), in that order. The later button fires only
     * onLater, and back or an outside touch fires only onCancel.
     */
    public interface PraiseCallback {
        void onRated(boolean rated);

        void onPraise();

        void onLater();

        void onCancel();
    }

    private final Context context;
    private PraiseCallback callback;

    public PraiseDialog(Context context) {
        this.context = context;
    }

    /**
     * Every call shows a new dialog and returns this so setCallback can be chained.
     */
    public PraiseDialog build() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.praiseTitle)
                .setMessage(R.string.praiseMessage)
                .setPositiveButton(R.string.praise, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A dialog answered while no callback is set closes without reporting
                        // anything.
                        if (callback != null) {
                            callback.onRated(true);
                            callback.onPraise();
                        }
                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onLater();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .show();
        return this;
    }

    /**
     * Replaces any earlier callback, and the dialog already showing reads the new one.
     */
    public PraiseDialog setCallback(PraiseCallback callback) {
        this.callback = callback;
        return this;
    }
}
