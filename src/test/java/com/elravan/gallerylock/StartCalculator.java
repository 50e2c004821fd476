/*
 * Launches Calculator under Robolectric and lays its window out at 1080 by 1920. It draws the
 * window into an ARGB bitmap, writes it as a PNG under target in the working directory and prints
 * the path. Native graphics mode makes the draw produce real pixels.
 */
package com.elravan.gallerylock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): Robolectric plays the Android host, launches the launcher activity
 * Calculator and saves a picture of its screen as target/calculator.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCalculator {

    @Test
    public void start() throws Exception {
        Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
        View screen = calculator.getWindow().getDecorView();
        // Exact measure specs fix the size whatever the content asks for, and layout has to follow
        // measure before draw.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("user.dir"), "target/calculator.png");
        // Creates target if it is missing. The quality of 100 has no effect, since PNG is
        // lossless.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Calculator's screen: " + out.getAbsolutePath());
    }
}
