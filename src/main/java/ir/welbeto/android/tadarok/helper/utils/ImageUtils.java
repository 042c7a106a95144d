/*
 * Supplies a Picasso Transformation that shrinks a decoded bitmap to a pixel limit;
 * SessionKeyBuilder chooses that limit.
 */
package ir.welbeto.android.tadarok.helper.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ImageUtils {

    /**
     * Scales a bitmap down so its longer side is at most maxSize pixels, keeping the aspect ratio;
     * smaller bitmaps are returned unchanged.
     */
    public static class BitmapTransformer implements Transformation {
        private final int maxSize;

        public BitmapTransformer() {
            this(256);
        }

        public BitmapTransformer(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int longer = Math.max(source.getWidth(), source.getHeight());
            if (longer <= maxSize) return source;
            // Example: a 1024x512 source with maxSize 256 gives scale 0.25 and a 256x128 result;
            // Math.max(1, ...) keeps a very thin side from rounding to zero.
            float scale = (float) maxSize / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(source,
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
            // The replaced source is recycled, but not when createScaledBitmap returned the same
            // object, since that bitmap is the result.
            if (scaled != source) source.recycle();
            return scaled;
        }

        @Override
        public String key() {
            // maxSize is part of the key so Picasso caches results made with different limits
            // apart.
            return "BitmapTransformer" + maxSize;
        }
    }
}
