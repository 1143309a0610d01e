/*
 * A TextureVideoView whose measuring can be switched between the library's own logic and simply
 * taking the parent-supplied specs. A public flag selects the mode; it can be written directly or
 * through setOverrideOnMeasure.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.util.AttributeSet;

import com.sprylab.android.widget.TextureVideoView;

/**
 * This class extends the TextureVideoView and adds the ability to skip the internals of its
 * onMeasure method.
 */
public class XiboTextureVideoView extends TextureVideoView {

    /**
     * Defaults to false, so the library's measuring applies until a caller turns this on.
     */
    public boolean overrideOnMeasure;

    public XiboTextureVideoView(Context context, AttributeSet attrs)
    {
        // Passes 0 as defStyleAttr, which means no default style attribute.
        this(context, attrs, 0);
    }

    public XiboTextureVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (overrideOnMeasure) {
            // Skips super entirely, so none of the library's size calculation runs.
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOverrideOnMeasure(boolean overrideOnMeasure) {
        this.overrideOnMeasure = overrideOnMeasure;
    }
}
