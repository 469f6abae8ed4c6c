package ug.ramani.ramani;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Test support: as on a device, a bitmap made from the whole of a mutable one (such as a view's
 * drawing cache) is a copy, where Robolectric's legacy graphics hand back the same object, which
 * the app then recycles when it turns the drawing cache off.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class CopyingBitmapShadow extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix,
            boolean filter) {
        if (src.isMutable() && x == 0 && y == 0 && width == src.getWidth() && height == src.getHeight()) {
            return src.copy(src.getConfig(), false);
        }
        return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
    }
}
