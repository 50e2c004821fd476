/*
 * A Dialog whose layout, once passed to setContentView, wires a confirm button that passes the
 * trimmed code to a RedeemCallback and a cancel button that dismisses it. No button does anything
 * until setContentView has run.
 */
package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.elravan.tool.gallerylock.R;

/**
 * Takes a redemption code. The layout given to setContentView holds the code field "redeemCode",
 * the button "redeemConfirm" that hands the code to the callback, and "cancel".
 */
public class RedeemDialog extends Dialog {

    public interface RedeemCallback {
        void onExchange(String code);
    }

    /**
     * Called without a null check, so it must be given.
     */
    private final RedeemCallback callback;

    public RedeemDialog(Context context, RedeemCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        final EditText codeText = (EditText) findViewById(R.id.redeemCode);
        findViewById(R.id.redeemConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed, and an empty field still reaches the callback as
                // "". The dialog stays open, so closing it is left to the callback.
                callback.onExchange(codeText.getText().toString().trim());
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
