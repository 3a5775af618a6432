/*
 * The span draws its bitmap with its bottom on the text line's bottom, after scaleBitmap fits it
 * to a height.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.style.ImageSpan;

/**
 * An image in a line of text, drawn from a bitmap that scaleBitmap has sized to the text.
 */
public class BitmapImageSpan extends ImageSpan {

    public BitmapImageSpan(Bitmap bitmap) {
        super(bitmap, ImageSpan.ALIGN_BOTTOM);
    }

    /** The bitmap scaled to the given height, keeping its aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int height) {
        // Null, a height of 0 or below, or an empty bitmap come back unchanged.
        if (bitmap == null || height <= 0 || bitmap.getHeight() == 0) return bitmap;
        // Example: 200 by 100 scaled to height 40 gives width 80; width never drops below 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * (float) height / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
