/*
 * Sets the connect-code screen's progress view to GONE when an animator it listens to finishes, so
 * the hidden view no longer takes up layout space.
 */
package listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Hides the progress view once its fade ends.
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final CmsConnectCodeActivity activity;

    public AnimationEndListener(CmsConnectCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.progressView.setVisibility(View.GONE);
    }
}
