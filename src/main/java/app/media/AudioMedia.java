/*
 * Plays a cached audio file through an Android MediaPlayer and shows no view. markReady must run
 * first: it resolves the "uri" option to a verified cached file and stores its file URI, which
 * start then hands to MediaPlayer.create. start attaches an AudioErrorListener, and for a zero
 * duration also records the prepared time and attaches a mode 0 CompletionListener, so the audio's
 * own end runs the duration task. stop releases the player and clears the field, so a repeated
 * stop does nothing to it.
 */
package app.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Strings;
import app.diagnostics.FileCache;
import logging.Logger;

import java.io.File;

public final class AudioMedia extends MediaWidget {
    public MediaPlayer mediaPlayer;
    public Uri uri;

    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final boolean hasContent() {
        return false;
    }

    @Override
    public final void stop() {
        Logger.tag("XFA:Audio").info("stop: Audio %s stop", getLogDescription());
        try {
            MediaPlayer mediaPlayer = this.mediaPlayer;
            if (mediaPlayer != null) {
                // stop is called only while playing, but reset and release run whenever a player
                // exists.
                if (mediaPlayer.isPlaying()) {
                    this.mediaPlayer.stop();
                }
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        } catch (Exception e) {
            // A failure while tearing down is only logged; super.stop still runs.
            Logger.tag("XFA:Audio").info("stop: %s. Error stopping audio, e = %s", getLogDescription(), e.getMessage());
        }
        super.stop();
    }

    @Override
    public final boolean isAvailable() {
        return this.isReady();
    }

    @Override
    public final void markReady() {
        this.ready = true;
        // Ready only when the cache verifies the file and it exists as a regular file; otherwise
        // uri keeps its earlier value.
        String option = this.mediaOptions.getOption("uri");
        File file = FileCache.getFile(this.player, option);
        if (FileCache.getInstance(this.player).verifyFile(this.player, option) && file.exists() && file.isFile()) {
            this.uri = Uri.parse(new StringBuilder("file://").append(file.getAbsolutePath()).toString());
            setReady(true);
        } else {
            setReady(false);
        }
    }

    @Override
    public final void start(int position) {
        // The position argument is not used: playback starts at the beginning and the superclass
        // also gets 0.
        Logger.tag("XFA:Audio").info("start: Audio %s start on position %s", getLogDescription(), 0);
        // A looping audio with no region of its own takes its parent's duration, so it plays for
        // as long as the parent.
        if (this.region == null && this.parentMedia != null && this.mediaOptions.getIntOption(0, "loop") == 1) {
            this.duration = this.parentMedia.duration;
        }
        this.mediaPlayer = MediaPlayer.create(this.player.getApplicationContext(), this.uri);
        // A file that cannot be played gives no player; it is reported as an unsupported one and
        // the widget moves on.
        if (this.mediaPlayer == null) {
            createHandler();
            new AudioErrorListener(this).onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            return;
        }
        this.mediaPlayer.setOnErrorListener(new AudioErrorListener(this));
        // A duration of 0 means play to the natural end, with the completion listener ending the
        // widget; a positive duration is timed by super.start instead.
        if (this.duration == 0) {
            // create has prepared the player already, so its prepared time is recorded now.
            new AudioPreparedListener(this).onPrepared(this.mediaPlayer);
            this.mediaPlayer.setOnCompletionListener(new CompletionListener(this, 0));
            startChildAudio();
            this.ended = false;
            this.durationElapsed = false;
            this.expiring = false;
        } else {
            super.start(0);
        }
        createHandler();
        // Looping is set only for a fixed positive duration with loop "1"; a zero-duration audio
        // ends on completion instead.
        if (this.duration > 0 && this.mediaOptions.getOptionOrDefault("loop", "0").equals("1")) {
            this.mediaPlayer.setLooping(true);
        }
        MediaOptions options = this.mediaOptions;
        // An absent, empty or unparsable volume keeps 1.0; a value of "0.5" sets both channels to
        // 0.5.
        float volume = 1.0f;
        String volumeText = options.options.get("volume");
        if (!Strings.isNullOrEmpty(volumeText)) {
            try {
                volume = Float.parseFloat(volumeText);
            } catch (NumberFormatException ignored) {
            }
        }
        this.mediaPlayer.setVolume(volume, volume);
        Logger.tag("XFA:Audio").info("start: Audio %s started", getLogDescription());
        this.mediaPlayer.start();
    }
}
