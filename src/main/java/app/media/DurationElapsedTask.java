/*
 * Expires a media widget when its timer fires, deciding under the widget's durationLock whether to
 * delay, expire or skip. With a positive expiryDelay, the first run marks the widget expiring,
 * removes its view and reposts itself after that many milliseconds; the next run forces expiry.
 * Expiry hands control to the parent's next child, to the region, or to stop(). If anything
 * throws, the view is taken off the scene and a LayoutStartAtEvent is posted so scheduling does
 * not stall.
 */
package app.media;

import android.os.SystemClock;
import android.view.View;

import app.schedule.LayoutStartAtEvent;

import org.greenrobot.eventbus.EventBus;

import logging.Logger;

public final class DurationElapsedTask implements Runnable {
    public final MediaWidget media;

    public DurationElapsedTask(MediaWidget media) {
        this.media = media;
    }

    @Override
    public final void run() {
        try {
            synchronized (this.media.durationLock) {
                Logger.tag(this.media.logTag).debug("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", this.media.getLogDescription(), SystemClock.uptimeMillis(), this.media.expiredWithoutDelay);
                // Skips a second expiry once durationElapsed is set, and any run before
                // expireAtMillis; that field starts at 0, so without expireAt() only the flag
                // matters.
                if (!this.media.durationElapsed && SystemClock.uptimeMillis() >= this.media.expireAtMillis) {
                    if (this.media.expiryDelay <= 0) {
                        Logger.tag(this.media.logTag).debug("durationElapsed: No expiry delay, elapse as normal");
                    } else if (!this.media.expiring) {
                        Logger.tag(this.media.logTag).debug("durationElapsed: Delaying expiry by %s.", media.expiryDelay);
                        this.media.expiring = true;
                        this.media.removeViewFromScene();
                        this.media.handler.postDelayed(this.media.durationTask, (long) media.expiryDelay);
                        return;
                    } else {
                        Logger.tag(this.media.logTag).debug("durationElapsed: Force expiry.");
                    }
                    this.media.durationElapsed = true;
                    this.media.expiredWithoutDelay = true;
                    // A child audio widget advances its parent's child list instead of ending the
                    // region's media.
                    if (this.media.parentMedia != null) {
                        MediaWidget.advanceChild(this.media.parentMedia);
                    } else if (this.media.region != null) {
                        this.media.region.mediaExpired();
                    } else {
                        Logger.tag(this.media.logTag).warn("durationElapsed: %s. region is null?", this.media.getLogDescription());
                        this.media.stop();
                    }
                    return;
                }
                Logger.tag(this.media.logTag).debug("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", this.media.getLogDescription(), this.media.durationElapsed);
            }
        } catch (java.lang.Exception ex) {
            Logger.tag(this.media.logTag).error("durationElapsed: %s. Exception expiring, e: %s", this.media.getLogDescription(), ex.getMessage());
            try {
                // If expiry fails, the view is still taken off, and a LayoutStartAtEvent is posted so
                // scheduling can continue.
                if (!(this.media.region == null || this.media.scene == null || this.media.getView() == null)) {
                    Logger.tag("Scene").debug("durationElapsed: removing view on NPE.");
                    String viewTag = this.media.getViewTag();
                    View view = this.media.getView();
                    // The tag is reapplied before removal, as removeViewFromScene() does.
                    view.setTag(viewTag);
                    this.media.scene.view.removeView(view);
                }
                EventBus.getDefault().post(new LayoutStartAtEvent());
            } catch (java.lang.Exception ee) {
                Logger.tag(this.media.logTag).error("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s", this.media.getLogDescription(), ee.getMessage());
            }
        }
    }
}
