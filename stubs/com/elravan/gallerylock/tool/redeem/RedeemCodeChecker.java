/*
 * Stand-in for the code-redemption server, which can't be had here: it refuses every code, so a
 * redemption never grants the paid state.
 */
package com.elravan.gallerylock.tool.redeem;

import android.content.Context;
import android.util.Log;

public class RedeemCodeChecker {

    public static boolean check(Context context, String code) {
        Log.d("RedeemCodeChecker", "redemption server unavailable, code refused: " + code);
        return false;
    }
}
