/*
 * Shows content in a web view, chosen by mode: 0 handles the "text" option, any other value
 * handles the "uri" option as a page. For text, markReady either calls loadContent or builds a
 * page from the template, and turns on pre-navigation when no effect is set. For a uri, markReady
 * decodes it, copies any user info into username and password, then shows the uri as is when all
 * layout options are at their defaults, or calls loadContent, or builds a wrapper page with an
 * offset, scaled iframe. buildPage saves the page to a file and points the "uri" option at it
 * before setReady.
 */
package app.media;

import app.diagnostics.FileCache;
import paths.FileNames;
import app.stats.LogEntry;
import util.ExceptionFormatter;
import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.InstallationState;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;

public final class TextWidget extends WebViewWidget {
    public final int mode;

    /**
     * Every switch in this class treats 0 as text and any other value as uri handling.
     */
    public TextWidget(int mode) {
        this.mode = mode;
    }

    public String htmlFile;

    @Override
    public void markReady() {
        switch (this.mode) {
            case 0:
                ready = true;

                // Content is loaded with loadContent when the "xmds" option is "1" or the
                // installed xmds version is 4 or more; otherwise the page is built here.
                if (mediaOptions.getOptionOrDefault("xmds", "0").equals("1")
                        || InstallationState.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
                    loadContent(120);
                } else {
                    buildPage();
                }

                // Only when isPreNavigate is unset and the effect is "none", in any case; both
                // options are then set to "1".
                if (mediaOptions.getOption("isPreNavigate") == null
                        && mediaOptions.getOptionOrDefault("effect", "none").equalsIgnoreCase("none")) {
                    mediaOptions.setOption("isPreNavigate", "1");
                    mediaOptions.setOption("isForceVisibleOffScreen", "1");
                }
                break;

            default:
                ready = true;

                try {
                    // Decoded in place before parsing, so an escaped uri such as
                    // "http%3A%2F%2Fhost" becomes parseable.
                    mediaOptions.setOption("uri", URLDecoder.decode(mediaOptions.getOption("uri"), "UTF-8"));
                    URI uri1 = new URI(mediaOptions.getOption("uri"));
                    String userInfo = uri1.getUserInfo();
                    if (userInfo != null) {
                        // For example, user info "user:secret" gives username "user" and password
                        // "secret"; "user" alone gives an empty password.
                        String[] auth = userInfo.split(":");
                        mediaOptions.setOption("username", auth[0]);
                        mediaOptions.setOption("password", auth.length > 1 ? auth[1] : "");
                    }
                } catch (Exception e) {
                    ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), 1, "WebPage",
                            "Initialize error due to bad encoding of URI for MediaId " + mediaId), true);
                    return;
                }


                transparentBackground = mediaOptions.getIntOption(1, "transparency") == 1;
                cacheEnabled = AppSettings.cacheByDefault;


                // Each parse throws on a non-numeric value, and that exception leaves markReady.
                int modeId = Integer.parseInt(mediaOptions.getOptionOrDefault("modeid", "1"));
                int offsetLeft = Integer.parseInt(mediaOptions.getOptionOrDefault("offsetLeft", "0"));
                int offsetTop = Integer.parseInt(mediaOptions.getOptionOrDefault("offsetTop", "0"));
                double scaling = Double.parseDouble(mediaOptions.getOptionOrDefault("scaling", "100"));
                boolean isXmds = mediaOptions.getOptionOrDefault("xmds", "0").equals("1");


                // With modeid 1, no offsets and scaling 100 the uri is shown as is, with no
                // wrapper page.
                boolean oldDefaults = modeId == 1 && offsetLeft == 0 && offsetTop == 0 && scaling == 100.0;

                if (oldDefaults) {
                    setReady(true);
                } else if (isXmds || InstallationState.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
                    loadContent(5);
                } else {
                    buildPage();
                }

                break;
        }
    }

    public void buildPage() {
        switch (this.mode) {
            case 0:
                String html;
                try {
                    html = readTemplate();
                } catch (IOException e) {
                    html = "<html></html>";
                }

                // The name joins the layout id, region id and media id, so each media item in a
                // region gets its own file.
                htmlFile = FileNames.join(new StringBuilder().append(region.layout.layoutId).append("_")
                        .append(region.regionId).append("_"), mediaId, ".html");

                // [[Width]] and [[ViewPortWidth]] take zOrder and [[Height]] takes left, the same
                // fields used as size in the uri branch.
                html = html.replace("[[JavaScript]]", buildScriptTags()).replace("[[HeadContent]]",
                                buildRenderScript("text"))
                        .replace("[[BodyContent]]", mediaOptions.getOption("text")).replace("[[Width]]", zOrder + "")
                        .replace("[[Height]]", left + "").replace("[[ViewPortWidth]]", zOrder + "");

                saveTempFile(htmlFile, html);

                // The uri now points at the saved page instead of the original.
                mediaOptions.setOption("uri", "file://" + FileCache.getBasePath(player) + File.separator +
                        htmlFile);

                setReady(true);
                break;
            default:
                int offsetLeft = Integer.parseInt(mediaOptions.getOptionOrDefault("offsetLeft", "0"));
                int offsetTop = Integer.parseInt(mediaOptions.getOptionOrDefault("offsetTop", "0"));
                double scaling = Double.parseDouble(mediaOptions.getOptionOrDefault("scaling", "100"));

                htmlFile = FileNames.join(new StringBuilder().append(region.layout.layoutId).append("_")
                        .append(region.regionId).append("_"), mediaId, ".html");

                double width = zOrder;
                double height = left;
                String zoom = "";

                // For example, scaling 50 gives ratio 0.5: width and height double and zoom 0.5 is
                // applied, so an 800-wide region gets a 1600px iframe drawn at half size.
                if (scaling != 100.0) {
                    double ratio = scaling / 100;

                    width *= 1 / ratio;
                    height *= 1 / ratio;
                    zoom = "zoom: " + ratio + ";";
                }

                // The iframe is widened by the offsets and shifted by negative margins so the
                // region shows the page from that point; offsetLeft 100 with width 800 gives a
                // 900px iframe with margin-left -100px.
                html = "<html><head><meta name=\"viewport\" content=\"width=" + zOrder +
                        ", user-scalable=no, initial-scale=1.0\" /></head><body style='margin:0; border:0;'>" +
                        "<iframe style='border:0;margin-left:-" + offsetLeft + "px; margin-top:-" + offsetTop +
                        "px;" + zoom + "' " + "scrolling=\"no\" width=\"" + (offsetLeft + width) + "px\" " + "height=\""
                        + (offsetTop + height) + "px\" " + "src=\"" + mediaOptions.getOption("uri") + "\">" +
                        "</body></html>";

                saveTempFile(this.htmlFile, html);

                mediaOptions.setOption("uri", "file://" + FileCache.getBasePath(player) + File.separator +
                        this.htmlFile);

                setReady(true);
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        switch (mode) {
            case 0:
                return isReady();
            default:
                return isReady();
        }
    }


    @Override
    public void destroy() {
        // Both modes only clear the field before the base destroy; the saved file is not deleted
        // here.
        switch (this.mode) {
            case 0:
                try {
                    htmlFile = null;
                } catch (Exception ignored) {
                }

                super.destroy();
                break;
            default:
                try {
                    htmlFile = null;
                } catch (Exception e) {
                    ErrorReporter.sendLog(
                            new LogEntry(player.getApplicationContext(), "XFA:WebPage",
                                    ExceptionFormatter.format(e, new StringBuilder("Exception in predestroy: "))),
                            true);
                }
                super.destroy();
                break;
        }
    }
}
