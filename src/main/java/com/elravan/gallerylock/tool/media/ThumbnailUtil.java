/*
 * Loads images and video thumbnails into ImageViews. Picture loads go through Picasso from a local
 * file, decoded as RGB_565 and resized to a target box. They differ only in size defaults,
 * cropping, fade and placeholder. Video thumbnails take the frame at time 0 with
 * MediaMetadataRetriever on an RxJava io thread and set it on the main thread, falling back to a
 * bundled placeholder image.
 */
package com.elravan.gallerylock.tool.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import com.elravan.gallerylock.util.DisplayUtils;

import java.io.File;

/**
 * 图像缩略图生成助手类
 */
public class ThumbnailUtil {

    /**
     * Runs synchronously and blocks the calling thread while the video is opened, so UI code goes
     * through loadVideoThumbnail.
     */
    public static Bitmap getVideoFrame(String videoPath) {
        return extractVideoFrame(videoPath);
    }

    public static void loadImage(Context context, String path, int placeHolder, ImageView imageView, int width, int height) {
        // A size of zero or less falls back to 192 pixels for that side.
        if (width <= 0) {
            width = 192;
        }
        if (height <= 0) {
            height = 192;
        }
        // RGB_565 uses two bytes per pixel instead of four, halving decoded memory but dropping
        // alpha.
        Picasso.with(context)
                .load(new File(path))
                .config(Bitmap.Config.RGB_565)
                .resize(width, height)
                .placeholder(placeHolder)
                .into(imageView);
    }

    public static void loadVideoThumbnail(Context context, String videoPath, final ImageView imageView) {
        if (TextUtils.isEmpty(videoPath) || imageView == null) {
            return;
        }

        try {
            // The frame is extracted on the io scheduler and delivered on the main thread, the
            // only thread where the ImageView may be touched.
            Observable.just(videoPath).map(new Function<String, Bitmap>() {
                @Override
                public Bitmap apply(String videoPath) {
                    Bitmap bitmap = getVideoFrame(videoPath);
                    // The frame is null when the video cannot be read; the bundled place_video
                    // image is shown instead.
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), com.elravan.tool.gallerylock.R.mipmap.place_video);
                    }

                    return bitmap;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
                @Override
                public void accept(Bitmap bitmap) {
                    if (bitmap != null && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
        catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
    }

    public static void loadThumbnail(Context context, String path, ImageView imageView, int defaultImage) {
        // Shows the file centre-cropped into a fixed 96dp square, with the caller's placeholder
        // until it loads.
        Picasso.with(context)
                .load(new File(path))
                .config(Bitmap.Config.RGB_565)
                .centerCrop()
                .resize(DisplayUtils.dpToPx(context, 96), DisplayUtils.dpToPx(context, 96))
                .placeholder(defaultImage)
                .into(imageView);
    }

    public static void loadBigImage(Context context, String path, ImageView imageView, int width, int height) {
        // A size of zero or less falls back to 400 by 480 pixels.
        if (width <= 0) {
            width = 400;
        }
        if (height <= 0) {
            height = 480;
        }
        Picasso.with(context)
                .load(new File(path))
                .config(Bitmap.Config.RGB_565)
                .resize(width, height)
                .placeholder(com.elravan.tool.gallerylock.R.mipmap.big_placeholder)
                .into(imageView);
    }

    public static Bitmap extractVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            // Takes the frame at time 0. Any failure, such as an unreadable file, returns null
            // instead of throwing. The retriever is released either way.
            return retriever.getFrameAtTime(0);
        }
        catch (Exception error) {
            error.printStackTrace();
            return null;
        }
        finally {
            try {
                if (retriever != null) retriever.release();
            }
            catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    public static void loadPlaceholderThumbnail(Context context, String path, ImageView imageView) {
        // Same as loadThumbnail, except that the placeholder is always the bundled placeholder
        // image.
        Picasso.with(context)
                .load(new File(path))
                .config(Bitmap.Config.RGB_565)
                .centerCrop()
                .resize(DisplayUtils.dpToPx(context, 96), DisplayUtils.dpToPx(context, 96))
                .placeholder(com.elravan.tool.gallerylock.R.mipmap.placeholder)
                .into(imageView);
    }

    public static void loadCroppedThumbnail(Context context, String path, ImageView imageView, int defaultImage) {
        // Same as loadThumbnail, but noFade makes the image appear at once instead of fading in
        // over the placeholder.
        Picasso.with(context)
                .load(new File(path))
                .config(Bitmap.Config.RGB_565)
                .noFade()
                .centerCrop()
                .resize(DisplayUtils.dpToPx(context, 96), DisplayUtils.dpToPx(context, 96))
                .placeholder(defaultImage)
                .into(imageView);
    }

}
