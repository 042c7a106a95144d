/*
 * Turns a display mode into a BitmapTransformer limit: 256 pixels when mode is 0, 1024 for every
 * other byte value.
 */
package ir.welbeto.android.tadarok.helper.utils.options;

import com.squareup.picasso.Transformation;

import ir.welbeto.android.tadarok.helper.utils.ImageUtils;

/**
 * Builds the Picasso transformation for stock images: mode 0 for list thumbnails, any other
 * mode for the larger info-dialog image.
 */
public class SessionKeyBuilder {
    private final byte mode;

    public SessionKeyBuilder(byte mode) {
        this.mode = mode;
    }

    public Transformation build() {
        // Each call makes a new transformer, but equal limits share one cache key.
        return new ImageUtils.BitmapTransformer(mode == 0 ? 256 : 1024);
    }
}
