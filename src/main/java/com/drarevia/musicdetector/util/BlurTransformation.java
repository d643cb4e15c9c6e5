/*
 * Blurs a bitmap with a separable box blur. transform copies the pixels into an int array and
 * averages them along rows into a second array. It then averages along columns back into the first
 * array and writes the result into a bitmap taken from Glide's pool. equals, hashCode and
 * updateDiskCacheKey all rest on one constant ID, so Glide's memory and disk caches treat every
 * instance as the same transformation.
 */
package com.drarevia.musicdetector.util;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that returns a box-blurred copy of the bitmap, used as the backdrop of the
 * lyrics and available pages.
 */
public class BlurTransformation extends BitmapTransformation {
    private static final String ID = "com.drarevia.musicdetector.util.BlurTransformation";
    private static final int RADIUS = 10;

    /**
     * The context is not kept. Instances hold no state, so any two of them blur alike.
     */
    public BlurTransformation(Context context) {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used, so the output has the input's own size.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        int[] pixels = new int[width * height];
        int[] rowsBlurred = new int[width * height];
        toTransform.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows first, then columns: the two passes of a box blur.
        blurLines(pixels, rowsBlurred, height, width, width, 1);
        // For rows, a line starts every width pixels and neighbours are 1 apart. For columns, a
        // line starts every pixel and neighbours are width apart. This lets one loop serve both
        // passes.
        blurLines(rowsBlurred, pixels, width, height, 1, width);

        Bitmap blurred = pool.get(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Each pixel becomes the mean of the pixels within RADIUS of it along its line.
     */
    private static void blurLines(int[] in, int[] out, int lines, int length, int lineStep, int pixelStep) {
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // Near an edge the window is clipped and count shrinks. With RADIUS 10, pixel 0
                // averages 11 values (0 to 10), while a middle pixel averages 21.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++, count++) {
                    int pixel = in[line * lineStep + k * pixelStep];
                    // The unsigned shift keeps alpha in 0 to 255. The other channels are masked
                    // after a signed shift.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                }
                // Each sum stays small, at most 21 × 255 = 5355. Integer division truncates, so
                // every channel rounds down.
                out[line * lineStep + i * pixelStep] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
    }
}
