/*
 * Builds a local HTML page for a web view widget and points its "uri" option at that page. Variant
 * 0 fills an HTML template with script tags and the embed options, unless the XMDS version is 4 or
 * higher, when it loads content directly and writes no file. Any other variant writes a page that
 * embeds the cached movie file as a Flash object. Both build the page name from layout id, region
 * id and media id with ".html", save the page, store a file URI to it and mark the widget ready.
 */
package app.media;

import app.diagnostics.FileCache;
import paths.FileNames;
import xmds.AppSettings;
import xmds.InstallationState;

import java.io.File;
import java.io.IOException;

public final class EmbeddedWidget extends WebViewWidget {
    /**
     * Set by markReady and cleared by destroy.
     */
    public String htmlFileName;
    /** Seconds the page may take to load. */
    public int timeout;
    /**
     * 0 selects the template page; any other value selects the movie page.
     */
    public final int variant;

    public EmbeddedWidget(int variant) {
        this.variant = variant;
    }

    @Override
    public final boolean isAvailable() {
        // Both variants give the same answer.
        switch (this.variant) {
            case 0:
                return this.isReady();
            default:
                return this.isReady();
        }
    }

    @Override
    public final void markReady() {
        switch (this.variant) {
            case 0:
                this.ready = true;
                // The background is transparent only when the transparency option reads as 1.
                this.transparentBackground = this.mediaOptions.getIntOption(1, "transparency") == 1;
                this.timeout = AppSettings.defaultTimeout;
                if (InstallationState.getXmdsVersion(this.player.getApplicationContext(), false) >= 4) {
                    loadContent(5);
                    return;
                }
                // If the template cannot be read, this bare page is used, which has no
                // placeholders, so the embed options are dropped.
                String template = "<html></html>";
                try {
                    template = readTemplate();
                } catch (IOException ignored) {
                }
                this.htmlFileName = FileNames.join(new StringBuilder().append(this.region.layout.layoutId).append("_").append(this.region.regionId).append("_"), this.mediaId, ".html");
                // [[Width]] and [[ViewPortWidth]] take zOrder and [[Height]] takes left; a missing
                // embed option becomes an empty string.
                String html = template
                        .replace("[[JavaScript]]", buildScriptTags())
                        .replace("[[HeadContent]]", this.mediaOptions.getOptionOrDefault("embedScript", ""))
                        .replace("[[BodyContent]]", this.mediaOptions.getOptionOrDefault("embedHtml", ""))
                        .replace("[[Width]]", "" + this.zOrder)
                        .replace("[[Height]]", "" + this.left)
                        .replace("[[ViewPortWidth]]", "" + this.zOrder);
                saveTempFile(this.htmlFileName, html);
                MediaOptions options = this.mediaOptions;
                StringBuilder uriBuilder = new StringBuilder("file://");
                uriBuilder.append(FileCache.getBasePath(this.player));
                uriBuilder.append(File.separator);
                uriBuilder.append(this.htmlFileName);
                // Overwriting "uri" makes later loading read the saved page rather than the
                // original option.
                options.setOption("uri", uriBuilder.toString());
                setReady(true);
                return;
            default:
                this.ready = true;
                this.transparentBackground = false;
                this.htmlFileName = FileNames.join(new StringBuilder().append(this.region.layout.layoutId).append("_").append(this.region.regionId).append("_"), this.mediaId, ".html");
                StringBuilder movieUriBuilder = new StringBuilder("file://");
                movieUriBuilder.append(FileCache.getBasePath(this.player));
                String separator = File.separator;
                movieUriBuilder.append(separator);
                // The movie path is read from "uri" here, before the same option is overwritten
                // with the page's URI below.
                movieUriBuilder.append(this.mediaOptions.getOption("uri"));
                String movieUri = movieUriBuilder.toString();
                StringBuilder headBuilder = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=");
                headBuilder.append(this.zOrder);
                headBuilder.append(", user-scalable=no, initial-scale=1.0\" /></head>");
                String head = headBuilder.toString();
                // The page background defaults to "#000" when no colour is given.
                String bodyOpen = "\t<body style='margin:0; border:0; background-color: " + this.mediaOptions.getOptionOrDefault("background-color", "#000") + "'>";
                String objectOpen = "<object width='" + this.zOrder + "' height='" + this.left + "'>";
                String movieParam = "\t<param name='movie' value='" + movieUri + "' />";
                String wmodeParam = "\t<param name='WMODE' value='transparent' />";
                String embed = "\t<embed src='" + movieUri + "' wmode='transparent' width='" + this.zOrder + "' height='" + this.left + "' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />";
                StringBuilder htmlBuilder = new StringBuilder();
                htmlBuilder.append(head);
                htmlBuilder.append(bodyOpen);
                htmlBuilder.append(objectOpen);
                htmlBuilder.append(movieParam);
                htmlBuilder.append(wmodeParam);
                htmlBuilder.append(embed);
                htmlBuilder.append("</object></body></html>");
                String html2 = htmlBuilder.toString();
                saveTempFile(this.htmlFileName, html2);
                MediaOptions options2 = this.mediaOptions;
                StringBuilder uriBuilder2 = new StringBuilder("file://");
                uriBuilder2.append(FileCache.getBasePath(this.player));
                uriBuilder2.append(separator);
                uriBuilder2.append(this.htmlFileName);
                options2.setOption("uri", uriBuilder2.toString());
                setReady(true);
                return;
        }
    }

    @Override
    public final void destroy() {
        switch (this.variant) {
            case 0:
                try {
                    // Only the name is cleared here; the saved page file is left in place.
                    this.htmlFileName = null;
                } catch (Exception ignored) {
                }
                super.destroy();
                return;
            default:
                try {
                    this.htmlFileName = null;
                } catch (Exception ignored) {
                }
                super.destroy();
                return;
        }
    }
}
