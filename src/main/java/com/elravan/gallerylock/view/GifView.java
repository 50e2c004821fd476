/*
 * Decodes a GIF file with Movie and redraws continuously. Each frame's time is the elapsed uptime
 * modulo the movie's duration, and the frame is scaled to fit the view and centred. setGifResource
 * resets the start time, so a new file plays from its first frame.
 */
package com.elravan.gallerylock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF read from a file path. The format comes from the content, so a vault
 * copy with no extension plays too.
 */
public class GifView extends View {
    private Movie movie;
    private long movieStart = 0;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifResource(String filePath) {
        movie = Movie.decodeFile(filePath);
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn when decoding failed or the movie has no size, which also keeps the
        // scale division below away from zero.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A zero duration, as for a single frame, is treated as one second so the modulo never
        // divides by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        // Fits the whole frame into the view, centred.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        // For a 1080x1600 view and a 540x400 GIF, the scale is min(2, 4) = 2, the frame becomes
        // 1080x800, and the offset is (0, 400).
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Invalidating after every frame keeps the animation running for as long as the view is
        // drawn.
        invalidate();
    }
}
