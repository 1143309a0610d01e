/*
 * A VideoView that fills the size its parent offers instead of keeping the video's proportions.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class StretchVideoView extends VideoView {

    public StretchVideoView(Context context) {
        super(context);
    }

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overwrites whatever super measured with the parent-supplied specs. Super is still called
        // first for its side effects.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
