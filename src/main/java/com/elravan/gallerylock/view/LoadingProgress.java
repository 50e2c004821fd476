/*
 * Draws a dark grey bar with a white fill whose width follows an infinite, linear, 1.5-second
 * Animation. The animation only sets the progress fraction, and the view redraws while it runs. It
 * starts when the view is attached to a window, and stop() clears it.
 */
package com.elravan.gallerylock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

/**
 * A loading bar that fills over and over from the moment it is attached until stop().
 */
public class LoadingProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress = 0;

    private final Animation fill = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1 in each cycle, so at 750 ms the fill covers half
            // the width.
            progress = interpolatedTime;
        }
    };

    public LoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setDuration(1500);
        fill.setRepeatCount(Animation.INFINITE);
        fill.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts the fill again from empty.
        startAnimation(fill);
    }

    public void stop() {
        // After clearAnimation, progress keeps its last value, so the bar stays at that fill.
        clearAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
