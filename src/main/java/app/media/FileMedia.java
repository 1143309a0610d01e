/*
 * Plays a video from a cached local file. markReady runs the parent's setup first, then sets a
 * file URI and is ready only if a regular file exists; availability also asks the file cache to
 * verify the file on each check.
 */
package app.media;

import android.net.Uri;
import app.diagnostics.FileCache;

import java.io.File;

public final class FileMedia extends ExoVideoMedia {
    @Override
    public final boolean isAvailable() {
        if (!this.isReady()) {
            return false;
        }
        return FileCache.getInstance(this.player).verifyFile(this.player, this.mediaOptions.getOption("uri"));
    }

    @Override
    public final void markReady() {
        super.markReady();
        File file = FileCache.getFile(this.player, this.mediaOptions.getOption("uri"));
        if (file.exists() && file.isFile()) {
            this.videoUri = Uri.parse(new StringBuilder("file://").append(file.getAbsolutePath()).toString());
            setReady(true);
        } else {
            setReady(false);
        }
    }
}
