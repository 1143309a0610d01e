/*
 * An ImageView that keeps a usage count on each RecyclingBitmapDrawable it displays. Setting a
 * drawable raises the count for the new one and lowers it for the one it replaces, and detaching
 * from the window clears the image so the last count is released. adjustRecycleCount descends into
 * LayerDrawable layers and calls recycleIfUnused on each bitmap drawable after changing its count.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.webserver.RecyclingBitmapDrawable;

public class SelfRecyclingImageView extends ImageView {

    public SelfRecyclingImageView(Context context) {
        super(context);
    }

    public SelfRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param drawable the drawable to recycle
     * @param adjustment  true to increment the count, false to decrement it
     */
    public static void adjustRecycleCount(Drawable drawable, boolean adjustment) {
        if (drawable == null) return;
        if (drawable instanceof RecyclingBitmapDrawable) {
            RecyclingBitmapDrawable d = (RecyclingBitmapDrawable) drawable;
            // Locks on the drawable itself so that views adjusting the same drawable from
            // different threads cannot lose an update.
            synchronized (d) {
                if (adjustment) ++d.loadingCount;
                else --d.loadingCount;
            }
            // Called after each increment or decrement, outside the lock, so the drawable decides
            // for itself whether its count has dropped far enough to recycle.
            d.recycleIfUnused();
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0, count = layers.getNumberOfLayers(); i < count; ++i) {
                // Recursion reaches bitmap drawables nested inside layers of layers; drawables of
                // any other type are ignored.
                adjustRecycleCount(layers.getDrawable(i), adjustment);
            }
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Goes through the overridden setImageDrawable, so the drawable on screen has its count
        // lowered before the view leaves the window.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable replacedDrawable = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is counted up before the old one is counted down. Re-setting the same
        // drawable therefore goes +1 then −1 and never passes through zero, so it is not recycled
        // while still shown.
        adjustRecycleCount(drawable, true);
        adjustRecycleCount(replacedDrawable, false);
    }

    @Override
    public void setImageResource(int resId) {
        Drawable replacedDrawable = getDrawable();
        super.setImageResource(resId);
        // Drawables loaded from a resource are never counted up; only the replaced drawable is
        // released.
        adjustRecycleCount(replacedDrawable, false);
    }
}
