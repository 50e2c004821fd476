/*
 * Static helpers that show a short toast and supply a fallback text when the message is null.
 */
package com.elravan.gallerylock.dialog;

import android.content.Context;
import android.widget.Toast;

import com.elravan.tool.gallerylock.R;

/**
 * Short toasts. show() with a null message tells that the operation has finished.
 */
public class ToastHelper {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String message) {
        // Only null gets the operationDone text, and an empty string is shown as it is.
        showToast(context, message == null ? context.getString(R.string.operationDone) : message);
    }
}
