/*
 * Turns an Android MediaPlayer error for an AudioMedia widget into readable text, logs it, may
 * record a fault against the audio's URI, and schedules the widget's duration task one second
 * later so the widget moves on instead of stalling.
 */
package app.media;

import android.media.MediaPlayer;

import util.ExceptionFormatter;
import app.stats.LogEntry;
import util.CreativeValidator;
import logging.Logger;
import xmds.AppSettings;
import xmds.ErrorReporter;

public final class AudioErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioMedia audio;

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioMedia audioMedia = this.audio;
        audioMedia.getClass();
        try {
            String whatText;
            // Only a what of 100 gets its own label; every other value is reported as "Unknown
            // Error".
            if (what != 100) {
                whatText = "Unknown Error";
            } else {
                whatText = "Media Server Died";
            }
            String extraText;
            // Each known extra code gets a fixed text; any other value is kept as a number, so -38
            // becomes "Device Dependent Error Code -38".
            if (extra != -1010) {
                if (extra != -1007) {
                    if (extra != -1004) {
                        if (extra != -110) {
                            if (extra != 200) {
                                extraText = "Device Dependent Error Code " + extra;
                            } else {
                                extraText = "Not valid for progressive playback";
                            }
                        } else {
                            extraText = "Timed out preparing";
                        }
                    } else {
                        extraText = "I/O Error";
                    }
                } else {
                    extraText = "Malformed Video";
                }
            } else {
                extraText = "Unsupported Codec or Container";
            }
            Logger.tag("XFA:Audio").debug("mOnErrorListener: %s", audioMedia.getLogDescription());
            Logger.tag("XFA:Audio").error("Cannot play audio. Uri=%s. What=%s. Extra=%s", audioMedia.uri.toString(), whatText, extraText);
            // A fault is recorded only when media error reporting is on and what is not 100, so a
            // media server death is never recorded against the file.
            if (what != 100 && AppSettings.reportMediaErrors) {
                CreativeValidator.addFault(audioMedia.uri.toString(), 2001, 300, "Unsupported Audio. Error: " + whatText + ", Detail: " + extraText + ".");
            }
            // AudioMedia.start calls createHandler before calling this listener directly, so the
            // handler exists even when no player could be created.
            audioMedia.handler.postDelayed(audioMedia.durationTask, 1000L);
        } catch (Exception e) {
            ErrorReporter.sendLog(new LogEntry(audioMedia.player.getApplicationContext(), 2, "XFA:Audio", ExceptionFormatter.format(e, new StringBuilder("Exception in onError: "))), true);
        }
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call the
        // completion listener.
        return true;
    }

    public AudioErrorListener(AudioMedia audioMedia) {
        this.audio = audioMedia;
    }
}
