/*
 * Records the playback window of an audio widget as uptime millis, from now to now plus the
 * player's duration; AudioMedia.start calls it directly once create has prepared the player.
 */
package app.media;

import android.media.MediaPlayer;
import android.os.SystemClock;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioMedia audio;

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        MediaWidget mediaWidget = this.audio;
        mediaWidget.getClass();
        long uptimeMillis = SystemClock.uptimeMillis();
        long duration = (long) mediaPlayer.getDuration();
        mediaWidget.startTimeMillis = uptimeMillis;
        // With an uptime of 10000 and a duration of 3000, the end is 13000.
        mediaWidget.endTimeMillis = uptimeMillis + duration;
    }

    public AudioPreparedListener(AudioMedia audioMedia) {
        this.audio = audioMedia;
    }
}
