package com.zs.chat.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PictureUtil {

    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 800;

    /**
     * Decodes the image file at path, scaled down by a power of two to fit 480x800; null if it
     * cannot be read.
     */
    public static Bitmap getNativeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads bounds only. An unreadable file reports -1 for both, so the loop is skipped and
        // the final decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Halves while a further halving would still reach the limit. For 2000x3000: 1000x1500,
        // then 500x750, stop at 4. The result can exceed 480x800 by less than twice.
        while (options.outWidth / (sampleSize * 2) >= MAX_WIDTH || options.outHeight / (sampleSize * 2) >= MAX_HEIGHT) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
