package app.media;

/**
 * Runs one media call on a chosen thread: action 0 preloads the widget, any other value runs the
 * full stop.
 */
public final class MediaAction implements Runnable {
    public final MediaWidget media;
    public final int action;

    public MediaAction(MediaWidget media, int action) {
        this.action = action;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.media.preload();
                return;
            default:
                this.media.stop();
                return;
        }
    }
}
