/*
 * Wraps a PasswordPad in a FrameLayout, centred and as wide as the frame; setParentView adds this
 * view to the given container so that it fills it. Because a view can have only one parent,
 * calling setParentView a second time throws.
 */
package com.elravan.gallerylock.view.lock;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * The lock screen's code entry: a PasswordPad centred in a view that attaches itself to the
 * screen's container.
 */
public class PasswordView extends FrameLayout {

    public PasswordView(Context context, PasswordPad.PasswordViewListener listener) {
        super(context);
        addView(new PasswordPad(context, listener),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setParentView(FrameLayout parent) {
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
