package tasks;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

import actions.LayoutAction;
import adspace.AdspaceExchangeManager;
import app.diagnostics.Layout;
import app.diagnostics.Region;
import app.media.WebViewWidget;
import app.media.ExoVideoMedia;
import app.media.HtmlPackageWidget;
import app.media.MediaWidget;
import app.media.UriWidget;
import logging.Logger;

/**
 * One deferred step, picked by kind, on the object it was made for.
 */
public final class DeferredTask implements Runnable {
    public final Object target;
    public final int kind;

    public DeferredTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        // kind fixes what target must be; a target of another type throws ClassCastException when
        // run.
        switch (kind) {
            case 10:
                // Ad exchange: the first refresh after it is switched on
                ((AdspaceExchangeManager) target).refreshAds(false);
                break;
            case 11: {
                // Video: make sure a playing video still expires
                ExoVideoMedia media = (ExoVideoMedia) target;
                // Only a video that has not already expired and still has a player to post to.
                if (!media.expiredWithoutDelay && media.player != null) {
                    media.player.runOnUiThread(media.durationTask);
                }
                break;
            }
            case 12:
                // Widget: the deferred preload
                ((MediaWidget) target).preload();
                break;
            case 13: {
                // HTML package: show the widget once its zip is extracted
                HtmlPackageWidget media = (HtmlPackageWidget) target;
                try {
                    // A failed start is logged rather than thrown, so it does not propagate out of
                    // run.
                    media.start(0);
                } catch (Exception e) {
                    Logger.tag("XFA:HtmlPackage").error("Unable to start after extraction: %s", e.getMessage());
                }
                break;
            }
            case 14: {
                // MediaPlayer video: a video that never started still expires
                UriWidget media = (UriWidget) target;
                // Only when playback never began and the media has not already expired.
                if (!media.videoStarted && !media.expiredWithoutDelay) {
                    media.player.runOnUiThread(media.durationTask);
                }
                break;
            }
            case 15:
                // Web widget: build the web view on the UI thread
                ((WebViewWidget) target).initialiseWebView();
                break;
            case 16:
                // Interactive action: handed to the display controller
                EventBus.getDefault().post((LayoutAction) target);
                break;
            case 19: {
                // Layout: destroy its regions on the UI thread
                Layout layout = (Layout) target;
                for (Region region : layout.regions) {
                    region.destroy();
                }
                if (layout.drawer != null) {
                    layout.drawer.destroy();
                }
                // The flags change under layout.lock and only after regions and drawer are
                // destroyed, so a reader holding the lock sees destroyed once teardown is done.
                synchronized (layout.lock) {
                    layout.destroyed = true;
                    layout.stopping = false;
                }
                break;
            }
            // Every kind not listed above, 17 and 18 included, takes target as an Activity.
            default:
                // Pairing and licence screens: their work is done
                ((Activity) target).finish();
                break;
        }
    }
}
