package app.media;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.diagnostics.FileCache;
import util.CreativeValidator;

/**
 * Chooses how a "uri" option becomes a playable Uri: kind 0 decodes the option itself, any other
 * kind resolves it to a local file through FileCache.
 */
public final class UriVideoWidget extends UriWidget {

    public final int kind;

    public UriVideoWidget(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean isAvailable() {
        switch (this.kind) {
            case 0:
                // Kind 0 counts as available unless the fault manager blocks the option's
                // address, on top of the ready flag.
                return isReady() && !CreativeValidator.isBlocked(this.mediaOptions.getOption("uri"));
            default:
                return isReady() && FileCache.getInstance(this.player).verifyFile(this.player, this.mediaOptions.getOption("uri"));
        }
    }

    @Override
    public final void markReady() {
        switch (this.kind) {
            case 0:
                super.markReady();
                try {
                    // The option is URL-decoded as UTF-8 before parsing, so percent-escapes in the
                    // stored value never reach Uri.parse.
                    this.videoUri = Uri.parse(URLDecoder.decode(this.mediaOptions.getOption("uri"), "UTF-8"));
                    setReady(true);
                    // Kind 0 stops here; without the break it would fall into the file branch and
                    // call super.markReady again.
                    break;
                } catch (UnsupportedEncodingException e) {
                    setReady(false);
                    return;
                }
            default:
                super.markReady();
                File localFile = FileCache.getFile(this.player, this.mediaOptions.getOption("uri"));
                // A missing path or a directory leaves the widget not ready, so isAvailable will
                // report false.
                if (localFile.exists() && localFile.isFile()) {
                    this.videoUri = Uri.parse("file://" + localFile.getAbsolutePath());
                    setReady(true);
                    return;
                }
                setReady(false);
        }
    }
}
