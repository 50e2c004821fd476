/*
 * Draws a light grey ring, an orange arc from the top sized to shownProgress out of maxProgress,
 * and the text "progress/max" in the centre. setProgress sets the target count for the text at
 * once and animates shownProgress from its current value to the target over 300 ms. Any running
 * animation is cancelled first, so the arc continues from where it stopped instead of jumping.
 * release removes the update listener and cancels the animation, so no further redraws are
 * requested.
 */
package com.elravan.gallerylock.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows how many items of a share have been imported; the arc moves smoothly to each
 * new count, and the count is written in the middle.
 */
public class ShareProgress extends View {
    private int maxProgress = 100;
    private int progress = 0;
    /**
     * The value the arc draws; it trails progress while an animation runs.
     */
    private float shownProgress = 0;
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ShareProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxProgress(int max) {
        maxProgress = max;
        invalidate();
    }

    public void setProgress(int value) {
        progress = value;
        if (animator != null) {
            // Cancelling leaves shownProgress wherever the old animation stopped, and the new
            // animation starts from that value.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(shownProgress, value);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Stops the running animation; called when the screen goes away.
     */
    public void release() {
        if (animator != null) {
            // Removing the listener first drops the animator's reference to this view before the
            // animator is discarded.
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side, and the box is the shorter side minus one
        // stroke, centred; a 240-pixel side gives a stroke of 20 and a box of 220, so the outer
        // edge reaches exactly 240.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        // A value above max draws a full ring, and a max of 0 or less draws no arc; 3 of 10 sweeps
        // 108 degrees.
        float sweep = maxProgress <= 0 ? 0 : 360f * Math.min(shownProgress, maxProgress) / maxProgress;
        canvas.drawArc(bounds, -90, sweep, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(size / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text shows the target count, not the animated value, so it changes at once; the
        // size/12 offset lowers the baseline toward the centre.
        canvas.drawText(progress + "/" + maxProgress, getWidth() / 2f, getHeight() / 2f + size / 12, paint);
    }
}
