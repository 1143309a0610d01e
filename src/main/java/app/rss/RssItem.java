package app.rss;

/**
 * One item of an RSS feed.
 */
public final class RssItem {
    /**
     * These fields are never null: they start empty and the handler assigns only trimmed strings.
     */
    public String title = "";
    public String description = "";
    public String link = "";
    public String date = "";
}
