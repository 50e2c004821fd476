/*
 * Keeps payment-related static flags and persists the paid state under the "pay" setting. With a
 * null context, setPaid does nothing and isPaid reports false; an unset value also reads as false.
 */
package com.elravan.gallerylock.tool;

import android.content.Context;

import com.elravan.gallerylock.util.AppUtils;

public class PaymentState {
    public static int threshold = 100;
    public static  boolean checked = false;
    public static boolean unlocked = false;
    public static  boolean guideDismissed = false;
    public static  boolean guideShown = false;

    public static void setPaid(Context context, boolean bool) {
        if (context == null)
            return;
        AppUtils.saveSetting(context, "pay", bool);
    }

    public static boolean isPaid(Context context) {
        if (context == null)
            return false;
        return (boolean) AppUtils.getSetting(context, "pay", false);
    }
}
