package app.media;

/**
 * A data set view page that counts as ended right after prepare.
 */
public final class DataSetViewWidget extends WebViewWidget {
    @Override
    public final void preload() {
        // The ended check stops a second finish from running the parent finish and the state
        // change again.
        if (!this.ended) {
            super.preload();
            loadContent(5);
        }
    }

    /**
     * Unlike HtmlWidget, transparency is never read here, so the base default of transparent
     * stays.
     */
    @Override
    public final void markReady() {
        this.ready = true;
        loadContent(5);
        this.ended = true;
    }
}
