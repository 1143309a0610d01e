/*
 * A runnable whose kind picks the job: 0 forces a video that never started to expire by running
 * its duration task on the UI thread, and any other kind creates the video's view.
 */
package app.media;

import logging.Logger;

public final class MediaTask implements Runnable {
    public final int kind;
    public final ExoVideoMedia media;

    public MediaTask(ExoVideoMedia media, int i) {
        this.kind = i;
        this.media = media;
    }

    @Override
    public final void run() {
        int i = this.kind;
        ExoVideoMedia media = this.media;
        switch (i) {
            case 0:
                // Nothing happens once the video has started, has already expired without delay,
                // or has no player.
                if (!media.videoStarted && !media.expiredWithoutDelay && media.player != null) {
                    Logger.tag("XFA:ExoVideoMedia").error("StartedCheck. We should have started by now, force expiring.");
                    media.player.runOnUiThread(media.durationTask);
                    return;
                }
                return;
            default:
                media.createView();
                return;
        }
    }
}
