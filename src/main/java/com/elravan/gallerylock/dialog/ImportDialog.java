/*
 * Layout and views are bound once in the constructor. Each show() stores the callback, sets the
 * window width and opens the dialog either running or finished; the progress setters then update
 * the bar and the percentage. All three buttons share one click path that may dismiss first and
 * then reports an action number to the latest callback.
 */
package com.elravan.gallerylock.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravan.tool.gallerylock.R;

/**
 * Progress of an import or export. While it runs it offers "background" (action 1) and "cancel"
 * (action 2); showDone switches it to its finished state, whose button answers action 3.
 */
public class ImportDialog extends Dialog {

    /**
     * Replaced on every show, so clicks always reach the most recent caller.
     */
    private ImportDialogCallback callback;
    private WindowManager windowManager;
    private View icon, closeButton, cancelButton, doneButton;
    private TextView messageText, progressText;
    private ProgressBar progressBar;
    /**
     * Off by default: buttons leave the dialog open, and the callback decides whether to close it.
     */
    private boolean autoDismiss = false;

    public interface ImportDialogCallback {
        void onAction(int action);
    }

    public ImportDialog(Context context, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        setContentView(R.layout.layout_import_dialog);
        icon = findViewById(R.id.importIcon);
        messageText = (TextView) findViewById(R.id.importMessage);
        progressBar = (ProgressBar) findViewById(R.id.importProgress);
        progressText = (TextView) findViewById(R.id.importProgressText);
        closeButton = findViewById(R.id.importBackground);
        cancelButton = findViewById(R.id.importCancel);
        doneButton = findViewById(R.id.importDone);
        closeButton.setOnClickListener(actionClick(1));
        cancelButton.setOnClickListener(actionClick(2));
        doneButton.setOnClickListener(actionClick(3));
    }

    /**
     * One factory serves all three buttons, so they differ only in the number they report; the
     * optional dismiss always runs before the callback.
     */
    private View.OnClickListener actionClick(final int action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoDismiss) {
                    dismiss();
                }
                if (callback != null) {
                    callback.onAction(action);
                }
            }
        };
    }

    /**
     * showProgress true opens the dialog running (progress, background and cancel); false opens
     * it finished. reset puts the progress back to 0. tag names the dialog's ad placement, where
     * no ad is shown.
     */
    public void show(boolean showProgress, boolean reset, String tag, ImportDialogCallback callback) {
        this.callback = callback;
        if (reset) {
            reset();
        }
        // Example: on a display 1080 pixels wide, the dialog is 1080 * 4 / 5 = 864 pixels wide;
        // integer division rounds down.
        getWindow().setLayout(windowManager.getDefaultDisplay().getWidth() * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
        if (showProgress) {
            show();
        } else {
            showDone();
        }
    }

    public void close() {
        dismiss();
    }

    public void setProgress(int percent) {
        // The value is written straight to the bar, so it is measured against the bar's maximum as
        // the layout sets it.
        progressBar.setProgress(percent);
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }

    /** Switches to the finished state, showing the dialog again if it was sent to the background. */
    public void showDone() {
        // The message, icon and percentage text are left as they are; only the bar and the running
        // buttons are hidden, and the done button is shown.
        progressBar.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
        if (!isShowing()) {
            show();
        }
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void reset() {
        // Only the values are reset, not visibility; anything hidden earlier stays hidden.
        progressBar.setProgress(0);
        progressText.setText("0%");
    }

    public void setShowPercent(boolean show) {
        progressText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowIcon(boolean show) {
        icon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowClose(boolean show) {
        closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** When on, the dialog closes itself on any of its buttons before the callback runs. */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }
}
