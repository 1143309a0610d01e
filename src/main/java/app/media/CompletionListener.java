/*
 * Serves two widget kinds, chosen by mode: 0 treats the target as AudioMedia and ends it on
 * completion, while any other mode treats it as a UriWidget and either loops or ends it. The cast
 * at each branch fails if the mode and the widget type do not match.
 */
package app.media;

import android.media.MediaPlayer;

import util.ExceptionFormatter;
import app.stats.LogEntry;
import logging.Logger;
import xmds.ErrorReporter;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final MediaWidget target;

    public CompletionListener(MediaWidget widget, int i) {
        this.mode = i;
        this.target = widget;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        int i = this.mode;
        MediaWidget widget = this.target;
        switch (i) {
            case 0:
                AudioMedia audioMedia = (AudioMedia) widget;
                audioMedia.getClass();
                Logger.tag("XFA:Audio").info("onCompletionListener: %s, end detected.", audioMedia.getLogDescription());
                try {
                    // The audio's duration task is run on the UI thread; a failure is only logged.
                    audioMedia.player.runOnUiThread(audioMedia.durationTask);
                } catch (Exception e) {
                    Logger.tag("XFA:Audio").debug("onCompletionListener: %s, Exception in onCompletion: %s", audioMedia.getLogDescription(), e.getMessage());
                }
                return;
            default:
                UriWidget uriWidget = (UriWidget) widget;
                uriWidget.getClass();
                try {
                    // A looping video with a fixed duration restarts from 0, re-muted when "mute"
                    // is "1"; a zero duration ends via the duration task; a positive duration
                    // without looping does nothing here.
                    if (uriWidget.duration > 0 && uriWidget.mediaOptions.getOptionOrDefault("loop", "0").equals("1")) {
                        if (!mediaPlayer.isPlaying()) {
                            if (uriWidget.mediaOptions.getOptionOrDefault("mute", "0").equals("1")) {
                                mediaPlayer.setVolume(0.0f, 0.0f);
                            }
                            mediaPlayer.start();
                        }
                        mediaPlayer.seekTo(0);
                    } else if (uriWidget.duration == 0) {
                        uriWidget.player.runOnUiThread(uriWidget.durationTask);
                    }
                } catch (Exception e) {
                    // Failures are sent as a log entry rather than thrown out of the player's
                    // callback.
                    ErrorReporter.sendLog(new LogEntry(uriWidget.player.getApplicationContext(), 2, "XFA:VideoMedia", ExceptionFormatter.format(e, new StringBuilder("Exception in onCompletion: "))), true);
                }
                return;
        }
    }
}
