/*
 * Starts a media widget from zero progress when run. A NullPointerException is only logged; any
 * other failure is reported and, given a handler, the widget's expiry task is posted 500 ms later.
 */
package app.media;

import android.util.Log;

import app.stats.LogEntry;

import xmds.ErrorReporter;

public final class DelayedStartTask implements Runnable {
    public final MediaWidget media;

    public DelayedStartTask(MediaWidget media) {
        this.media = media;
    }

    @Override
    public final void run() {
        try {
            this.media.start(0);
        } catch (NullPointerException e) {
            Log.e(this.media.logTag, "startWithDelay: NPE");
        } catch (Exception e) {
            // Reporting needs the player's application context; without a player the message only
            // goes to the local log.
            if (this.media.player != null) {
                ErrorReporter.sendLog(new LogEntry(this.media.player.getApplicationContext(), 2, this.media.logTag, "startWithDelay: Exception starting media: " + e.getMessage()), true);
            } else {
                Log.e(this.media.logTag, "startWithDelay: Player unavailable: " + e.getMessage());
            }
            // Retry the expiry path so the region can move on
            if (this.media.durationTask != null && this.media.handler != null) {
                this.media.handler.postDelayed(this.media.durationTask, 500L);
            }
        }
    }
}
