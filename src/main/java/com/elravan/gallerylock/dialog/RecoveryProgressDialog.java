/*
 * A plain Dialog with a progress bar and a caption. The setters work only after setContentView has
 * bound both views from the given layout.
 */
package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravan.tool.gallerylock.R;

/**
 * Shows how many of the files found in the vault folder on the first run have been registered.
 * The caller hands in progress_dialog after show(); the setters work on the views bound there.
 */
public class RecoveryProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView progressText;

    public RecoveryProgressDialog(Context context) {
        super(context);
    }

    /**
     * Binds the two views right after inflating, so the layout passed in must contain both ids
     * before any setter is called.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        progressBar = (ProgressBar) findViewById(R.id.recoveryProgress);
        progressText = (TextView) findViewById(R.id.recoveryProgressText);
    }

    /**
     * Goes straight to the ProgressBar, so setProgress counts on the scale given here.
     */
    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }
}
