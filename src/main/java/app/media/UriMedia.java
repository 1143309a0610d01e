/*
 * Plays a video from the URI in the "uri" option. Both variants behave the same. It is available
 * only when ready and the URI is not blocked by the creative validator. markReady runs the
 * parent's setup, then URL-decodes the option before parsing it, so "a%20b.mp4" becomes "a b.mp4".
 */
package app.media;

import android.net.Uri;
import util.CreativeValidator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class UriMedia extends ExoVideoMedia {
    public final int variant;

    public UriMedia(int variant) {
        this.variant = variant;
    }

    @Override
    public final boolean isAvailable() {
        int variant = this.variant;
        boolean available = false;
        switch (variant) {
            case 0:
                if (!this.isReady()) {
                    return false;
                }
                // A blocked URI makes a ready widget unavailable, so it is skipped without any
                // playback attempt.
                if (!CreativeValidator.isBlocked(this.mediaOptions.getOption("uri"))) {
                    available = true;
                }
                break;
            default:
                if (!this.isReady()) {
                    return false;
                }
                if (!CreativeValidator.isBlocked(this.mediaOptions.getOption("uri"))) {
                    available = true;
                }
                break;
        }
        return available;
    }

    @Override
    public final void markReady() {
        switch (this.variant) {
            case 0:
                super.markReady();
                try {
                    // URL decoding also turns '+' into a space, so a raw '+' in the option does
                    // not survive.
                    this.videoUri = Uri.parse(URLDecoder.decode(this.mediaOptions.getOption("uri"), "UTF-8"));
                    setReady(true);
                } catch (UnsupportedEncodingException ignored) {
                    setReady(false);
                }
                return;
            default:
                super.markReady();
                try {
                    this.videoUri = Uri.parse(URLDecoder.decode(this.mediaOptions.getOption("uri"), "UTF-8"));
                    setReady(true);
                } catch (UnsupportedEncodingException ignored) {
                    setReady(false);
                }
                return;
        }
    }
}
