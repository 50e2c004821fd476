/*
 * Draws a connection-status strip: while loading, a looping row of up to six fading blue dots; in
 * the error or success state, four small point bitmaps around one large bitmap. The public state
 * methods set the loading, failed and succeeded flags and ask for a redraw, and draw() chooses the
 * picture from those flags. In the dot state each draw posts a delayed handler message that
 * invalidates again after 333 ms, which drives the animation. The error, success and stop methods
 * cancel that message. onMeasure supplies the width, and a height taken from the success bitmap,
 * that draw() lays out against.
 */
package com.elravan.gallerylock.server.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.elravan.tool.gallerylock.R;

public class ConnectView extends View {

    private int width;
    private int height;
    private boolean loading = false;
    private boolean failed = false;
    private boolean succeeded = false;
    /**
     * Message code used both to schedule redraws in draw() and to cancel them, so those calls must
     * agree on it.
     */
    private int dotMessage = 0x00;
    private Paint paint = null;
    private int radius = 0;
    /**
     * The radius is width / 22. With dot centres 4 radii apart, six dots span exactly 22 radii,
     * the full view width.
     */
    private int dotDivisor = 22;

    private int dotCount = 1;
    /**
     * Colours in #AARRGGBB form, rising in opacity from left to right; the last has no alpha
     * prefix and so is opaque. Index i colours dot i.
     */
    private String[] colors = new String[]{
            "#3379b2fe",
            "#6679b2fe",
            "#9979b2fe",
            "#cc79b2fe",
            "#e579b2fe",
            "#79b2fe"
    };

    private Bitmap errorBitmap = null;
    private Bitmap errorPointBitmap = null;

    private Bitmap succeedBitmap = null;
    private Bitmap succeedPointBitmap = null;

    /**
     * Bound to the thread that builds the view; it only turns the delayed dot message into a
     * redraw.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == dotMessage) {
                postInvalidate();
            }
        }
    };

    public ConnectView(Context context) {
        super(context);
    }

    public ConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initPaint() {
        radius = width / dotDivisor;
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor(colors[3]));
        }
    }

    /**
     * Decodes lazily, and again after recycleBitmaps(), so a draw after stopLoading() never uses a
     * recycled bitmap.
     */
    private void getErrorBitmap() {
        if (errorBitmap == null || errorBitmap.isRecycled()) {
            errorBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.error);
        }

        if (errorPointBitmap == null || errorPointBitmap.isRecycled()) {
            errorPointBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.error_point);
        }
    }

    private void getSucceedBitmap() {
        if (succeedBitmap == null || succeedBitmap.isRecycled()) {
            succeedBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.succeed);
        }

        if (succeedPointBitmap == null || succeedPointBitmap.isRecycled()) {
            succeedPointBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.succeed_point);
        }
    }

    public void startLoading() {
        this.loading = true;
        this.failed = false;
        this.succeeded = false;
        postInvalidate();
    }

    /**
     * Does nothing unless loading. Because loading stays true in the error and success states,
     * this also clears those states and frees their bitmaps.
     */
    public void stopLoading() {
        if (!this.loading) return;
        this.loading = false;
        this.failed = false;
        this.succeeded = false;
        if (handler != null) {
            handler.removeMessages(dotMessage);
        }
        recycleBitmaps();
    }

    /**
     * Removing the pending dot message ends the animation loop, because the error branch of draw()
     * schedules nothing.
     */
    public void showError() {
        this.loading = true;
        this.failed = true;
        this.succeeded = false;
        if (handler != null) {
            handler.removeMessages(dotMessage);
        }
        postInvalidate();
    }

    public void showSuccess() {
        this.loading = true;
        this.failed = false;
        this.succeeded = true;
        if (handler != null) {
            handler.removeMessages(dotMessage);
        }
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!loading) return;

        if (failed) {
            getErrorBitmap();
            int bw = errorBitmap.getWidth();
            int bh = errorBitmap.getHeight();
            int pw = errorPointBitmap.getWidth();
            int ph = errorPointBitmap.getHeight();
            // pt centres the points vertically on the large bitmap, and sp splits the leftover
            // width into four equal gaps. Example: width 400, pw 20 and bw 80 give sp 60 and x
            // positions 0, 80, 160, 300 and 380, so the last point ends at 400.
            int pt = (bh - ph) / 2;
            int sp = (width - pw * 4 - bw) / 4;

            setMeasuredDimension(width, bh);
            canvas.drawBitmap(errorPointBitmap, 0, pt, null);
            canvas.drawBitmap(errorPointBitmap, pw + sp, pt, null);
            canvas.drawBitmap(errorBitmap, 2 * (pw + sp), 0, null);
            canvas.drawBitmap(errorPointBitmap, 2 * pw + 3 * sp + bw, pt, null);
            canvas.drawBitmap(errorPointBitmap, 3 * pw + 4 * sp + bw, pt, null);
        } else if (succeeded) {
            getSucceedBitmap();
            int bw = succeedBitmap.getWidth();
            int bh = succeedBitmap.getHeight();
            int pw = succeedPointBitmap.getWidth();
            int ph = succeedPointBitmap.getHeight();
            int pt = (bh - ph) / 2;
            int sp = (width - pw * 4 - bw) / 4;

            setMeasuredDimension(width, bh);
            canvas.drawBitmap(succeedPointBitmap, 0, pt, null);
            canvas.drawBitmap(succeedPointBitmap, pw + sp, pt, null);
            canvas.drawBitmap(succeedBitmap, 2 * (pw + sp), 0, null);
            canvas.drawBitmap(succeedPointBitmap, 2 * pw + 3 * sp + bw, pt, null);
            canvas.drawBitmap(succeedPointBitmap, 3 * pw + 4 * sp + bw, pt, null);
        } else {
            initPaint();
            // Dot i is centred at (4i + 1) * radius. With width 440 and radius 20, the centres are
            // 20, 100, 180, 260, 340 and 420.
            for (int i = 0; i < dotCount; i++) {
                paint.setColor(Color.parseColor(colors[i]));
                canvas.drawCircle(i * 4 * radius + radius, height / 2, radius, paint);
            }

            // After the six-dot frame the count wraps to 0 and the increment makes it 1, so frames
            // show 1, 2, ... 6, then 1 dot again.
            if (dotCount == colors.length) {
                dotCount = 0;
            }

            dotCount++;
            // Keeps the loop going: the message triggers postInvalidate, which calls draw() again
            // about three times a second.
            handler.sendEmptyMessageDelayed(dotMessage, 333);
        }
    }

    public void recycleBitmaps() {
        if (errorBitmap != null && !errorBitmap.isRecycled()) {
            errorBitmap.recycle();
        }
        if (errorPointBitmap != null && !errorPointBitmap.isRecycled()) {
            errorPointBitmap.recycle();
        }
        if (succeedBitmap != null && !succeedBitmap.isRecycled()) {
            succeedBitmap.recycle();
        }
        if (succeedPointBitmap != null && !succeedPointBitmap.isRecycled()) {
            succeedPointBitmap.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        radius = width / dotDivisor;
        // Loads the success bitmaps here so their height sets the view height, which also centres
        // the dots vertically.
        getSucceedBitmap();
        height = succeedBitmap.getHeight();
        setMeasuredDimension(width, height);
    }
}
