/*
 * Decides, on each call to showGuide, whether to place a Google sign-in guide card in the given
 * container. The decision rests on saved settings, static PaymentState flags, a per-call counter
 * and a random draw. showGuideCard builds the card and wires its two buttons; the learn-more
 * button leads to closeGuideCard, which starts sign-in and removes the card.
 */
package com.elravan.gallerylock.tool;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.tool.login.GoogleLoginUtil;
import com.elravan.tool.gallerylock.R;

import java.util.Random;

public class GuideCardHelper {
    /**
     * Any failure, including a null container reaching removeAllViews, is caught and only printed,
     * so no card appears.
     */
    private static void showGuideCard(final FragmentActivity activity, final int title, final int subtitle, final int icon, final ViewGroup container, final int position) {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_guide_card, null);

            ((ImageView) view.findViewById(R.id.icon)).setImageResource(icon);
            ((TextView) view.findViewById(R.id.title)).setText(title);
            ((TextView) view.findViewById(R.id.subtitle)).setText(subtitle);

            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (container != null)
                        container.removeAllViews();
                }
            });

            view.findViewById(R.id.leanMore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeGuideCard(activity, container, position);
                }
            });

            // Clearing first leaves the card as the container's only child, so the cancel and
            // learn-more buttons can empty it.
            container.removeAllViews();

            container.addView(view);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showGuide(FragmentActivity activity, LinearLayout mainAdContainer) {
        AppUtils.saveSetting(activity, "newFunction", false);
        if ((boolean) AppUtils.getSetting(activity, "newFunction", true)) {
            AppUtils.saveSetting(activity, "newFunction", false);
            return;
        }

        if (PaymentState.guideDismissed)
            return;

        int remainingDay = AppUtils.getRemainingDays((Context) activity);
        if (remainingDay == 0)
            return;
        else if (remainingDay == 1)
            return;

        // guidePay counts the calls that get past the earlier checks. Only counts 0, 3, 6, ... 18
        // go on, so at most seven calls can reach the card.
        int payCount = (int) AppUtils.getSetting(activity, "guidePay", 0);
        AppUtils.saveSetting(activity, "guidePay", payCount + 1);

        if (payCount > 18) {
            PaymentState.isPaid(activity);
            return;
        }

        int mod = payCount % 3;
        if (mod != 0) {
            PaymentState.isPaid(activity);
            return;
        }

        boolean signed = !TextUtils.isEmpty((String) AppUtils.getSetting(activity, "accountEmail", null));
        boolean paid = PaymentState.isPaid(activity);
        // rdn is 0 to 9, so the first branch runs with odds of 4 in 10. In that branch the card
        // shows whenever no account email is saved; otherwise it shows only if the user has paid
        // and is not signed in. Example: when signed out and unpaid, the card appears only when
        // rdn is 0 to 3.
        int rdn = new Random().nextInt(10);

        if (rdn <= 3) {
            if (!signed) {
                showGuideCard(activity, R.string.guideGoogleTitle, R.string.guideGoogleSubTitle, R.mipmap.guide_google, mainAdContainer, 5);
                return;
            } else if (!paid) {
                return;
            } else if (paid) {
                PaymentState.isPaid(activity);
                return;
            }
        } else {
            if (!paid) {
                return;
            } else if (!signed) {
                showGuideCard(activity, R.string.guideGoogleTitle, R.string.guideGoogleSubTitle, R.mipmap.guide_google, mainAdContainer, 5);
                return;
            }
        }

        PaymentState.isPaid(activity);
    }

    private static void closeGuideCard(final FragmentActivity activity, ViewGroup container, final int position) {
        GoogleLoginUtil.getInstance().signIn(activity);
        if (container != null) {
            container.removeAllViews();
        }
    }
}
