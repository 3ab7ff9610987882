package com.dranonix.instadownloadernew.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image uri (file or content) scaled down to fit a box.
 */
public class DecodeUtils {

    /**
     * The image at the uri, decoded with a power-of-two sample size so that it fits
     * maxWidth x maxHeight; null when it can't be read.
     */
    public static Bitmap decode(Context context, Uri uri, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeStream(context, uri, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int width = Math.max(1, maxWidth);
        int height = Math.max(1, maxHeight);
        int sampleSize = 1;
        while ((float) bounds.outWidth / sampleSize > width || (float) bounds.outHeight / sampleSize > height) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return decodeStream(context, uri, options);
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
