package app.media;

/**
 * An HTML widget, shown with optional transparency.
 */
public final class HtmlWidget extends WebViewWidget {

    @Override
    public final boolean isAvailable() {
        return isReady();
    }

    /**
     * Sets ended, so a later preload returns at once. loadContent may still turn ready back off.
     */
    @Override
    public final void markReady() {
        ready = true;
        // The transparency option must be 1 exactly for the view to be transparentBackground.
        transparentBackground = mediaOptions.getIntOption(1, "transparency") == 1;

        loadContent(5);

        ended = true;
    }

    @Override
    public final void preload() {
        // ended is set by markReady, so a widget that is already ready skips preloading.
        if (ended) {
            return;
        }

        super.preload();

        loadContent(5);
    }
}
