/*
 * Runs one of two region actions: action 0 switches the region's media, and any other value ends
 * the current media early.
 */
package app.diagnostics;

import app.media.MediaWidget;

import logging.Logger;

public final class RegionRunnable implements Runnable {
    public final int action;

    public final Region region;

    public RegionRunnable(Region region, int action) {
        this.action = action;
        this.region = region;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0:
          this.region.switchMedia();
          return;
        default:
          Region region = this.region;
          try {
            Logger.tag("XFA:Region").info("regionNext: %s", region.describe());
            MediaWidget baseMedia = region.currentMedia();
            // Only media that is not playing is marked expiring and has its duration task run on
            // the UI thread; any exception, such as no current media, is just logged.
            if (!baseMedia.playing) {
              baseMedia.expiring = true;
              baseMedia.player.runOnUiThread(baseMedia.durationTask);
            }
          } catch (Exception exception) {
            Logger.tag("XFA:Region").error("regionNext: %s", region.describe());
          }
          return;
        }
    }
}
