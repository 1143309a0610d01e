package app.webserver;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.Objects;

/**
 * A bitmap that is recycled once the image cache, the views that display it and the widgets that
 * hold it have all let it go.
 */
public final class RecyclingBitmapDrawable extends BitmapDrawable {
    /** Held by the image cache. */
    public int cacheRefCount;
    /** Held by views that display it. */
    public int loadingCount;
    /** Held by image widgets. */
    public int pendingCount;
    /** The size the bitmap was decoded for. */
    public int targetWidth;
    /**
     * Zero until setTargetSize is called.
     */
    public int targetHeight;

    /** A bitmap that failed to decode (null) throws NullPointerException, which callers catch. */
    public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, Objects.requireNonNull(bitmap));
    }

    public void setTargetSize(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
    }

    /**
     * Synchronized so two callers cannot both pass the check and recycle the same bitmap.
     */
    public synchronized void recycleIfUnused() {
        Bitmap bitmap = getBitmap();
        // Any holder with a positive count keeps the bitmap. A missing or already-recycled bitmap
        // is skipped, so repeat calls do nothing, and drawing a recycled bitmap throws.
        if (cacheRefCount <= 0 && loadingCount <= 0 && pendingCount <= 0 && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
