/*
 * Shows an RSS feed as a ticker in a web view. When the "xmds" option is "1" or the xmds version
 * is 4 or more, markReady calls loadContent and sets ended. Otherwise it caches the feed in a
 * per-item XML file, downloading it when missing, and turns it into item markup with
 * buildRssItems. It then fills the HTML template, saves it as a per-item HTML file and points the
 * "uri" option at it. A cached feed older than the update interval is downloaded again only after
 * the page is written, so this showing uses the old copy.
 */
package app.media;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.ads.FileOperationException;
import app.diagnostics.FileCache;
import paths.FileNames;
import app.rss.RssHandler;
import app.rss.RssItem;
import app.stats.LogEntry;
import xmds.ErrorReporter;
import xmds.FileDownloadTask;
import xmds.InstallationState;

public final class TickerWidget extends WebViewWidget {
    public String outputFile;
    public String feedFile;
    public String feedUrl;

    @Override
    public void markReady() {
        ready = true;
        if (mediaOptions.getOptionOrDefault("xmds", "0").equals("1")
                || InstallationState.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
            loadContent(5);
            // Set so preload returns at once instead of calling loadContent again.
            ended = true;
            return;
        }

        boolean syncFetch = false;

        String html;

        try {
            html = readTemplate();
        } catch (IOException e) {
            html = "<html></html>";
        }

        // Get the feed XML file
        feedFile = FileNames.join(new StringBuilder().append(region.layout.layoutId).append("_")
                .append(region.regionId).append("_"), mediaId, ".xml");

        // Both names join the layout, region and media ids and differ only in extension.
        outputFile = FileNames.join(new StringBuilder().append(region.layout.layoutId).append("_")
                .append(region.regionId).append("_"), mediaId, ".html");

        String rssItems;

        try {
            feedUrl = URLDecoder.decode(mediaOptions.getOption("uri"), "UTF-8");

            int updateInterval = Integer.parseInt(mediaOptions.getOptionOrDefault("updateInterval", "5"));

            Date now = new Date();

            File file = FileCache.getFile(player, feedFile);

            // updateInterval is in minutes; 0 skips the age check and downloads every time, as
            // does a missing file.
            if (file.exists() && (updateInterval != 0)) {

                // For example, 5 minutes gives 300000 ms.
                long frequencyInMilli = updateInterval * 60 * 1000;

                // The file is stale when its modification time plus the interval lies before now.
                if ((file.lastModified() + frequencyInMilli) < now.getTime()) {
                    // The cached feed is out of date, fetch it again once the page is written
                    syncFetch = true;
                }
            } else {
                // Download the feed
                try {
                    ErrorReporter.executeTask(new FileDownloadTask(player.getApplicationContext(), feedUrl, feedFile));
                } catch (FileOperationException e) {
                    ErrorReporter.sendLog(
                            new LogEntry(player.getApplicationContext(), 2, "XFA:Ticker", e.getMessage()), true);
                }

                // The download must have created the file
                if (!file.exists()) {
                    // Without a cached file there is nothing to parse, so the item is not shown.
                    throw new Exception("File does not exist");
                }
            }

            rssItems = buildRssItems();
        } catch (Exception e) {
            setReady(false);
            return;
        }

        // Prepare and store the html file contents
        html = html.replace("[[JavaScript]]", buildScriptTags())
                .replace("[[HeadContent]]", buildRenderScript("ticker")).replace("[[BodyContent]]", rssItems)
                .replace("[[Width]]", zOrder + "").replace("[[Height]]", left + "")
                .replace("[[ViewPortWidth]]", zOrder + "");

        saveTempFile(outputFile, html);

        mediaOptions.setOption("uri", "file://" + FileCache.getBasePath(player) + File.separator +
                outputFile);

        // The refresh runs after the page is saved, so the new feed is only used the next time
        // markReady runs.
        if (syncFetch) {
            try {
                ErrorReporter.executeTask(new FileDownloadTask(player.getApplicationContext(), feedUrl, feedFile));
            } catch (FileOperationException e) {
                ErrorReporter.sendLog(
                        new LogEntry(player.getApplicationContext(), 2, "XFA:Ticker", e.getMessage()), true);
            }
        }

        setReady(true);
    }

    @Override
    public boolean isAvailable() {
        return isReady();
    }


    @Override
    public void destroy() {
        try {
            feedFile = null;
            outputFile = null;
            feedUrl = null;
        } catch (Exception ignored) {
        }

        super.destroy();
    }

    public String buildRssItems() throws Exception {
        StringBuilder rssItemsContent = new StringBuilder();

        String itemTemplate = mediaOptions.getOption("template");

        // An empty template throws, and markReady's catch turns that into not ready.
        if (itemTemplate.isEmpty()) {
            throw new Exception("Empty template in Options for " + mediaId);
        }

        String direction = mediaOptions.getOptionOrDefault("direction", "none");
        String takeItemsFrom = mediaOptions.getOptionOrDefault("takeItemsFrom", "start");
        boolean durationIsPerItem = mediaOptions.getIntOption(0, "durationIsPerItem") != 0;
        int numItems = mediaOptions.getIntOption(0, "numItems");

        // Parse the feed and turn into the template
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();

        // The feed comes from a remote source, so external entities are not resolved
        try {
            // A parser that lacks these features throws, and the catch below lets parsing go on
            // without them.
            sp.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
            sp.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }

        RssHandler handler = new RssHandler();

        sp.parse(FileCache.getInstance(player).openFile(player, feedFile), handler);

        ArrayList<RssItem> items = handler.items;
        if (items.size() == 0) {
            // An empty feed overrides the configured duration.
            duration = 10; // 10 seconds and an empty ticker
            return rssItemsContent.toString();
        }

        // numItems 0 means all items.
        if (numItems == 0) {
            numItems = items.size();
        }

        if (durationIsPerItem) {
            // Scaled by every parsed item, not by numItems: duration 5 with 8 items gives 40 even
            // when numItems is 3.
            duration = duration * items.size();
        }

        int count = 0;
        for (RssItem item : items) {
            count++;

            // With 10 items and numItems 3, "end" skips the first 7 and keeps items 8 to 10, and
            // "start" stops after item 3; any other value keeps every item.
            if (takeItemsFrom.equals("end") && count <= items.size() - numItems) {
                continue;
            } else if (takeItemsFrom.equals("start") && count > numItems) {
                break;
            }

            String itemString = itemTemplate;
            // A null field makes replace throw, and the catch leaves that placeholder and the ones
            // after it unreplaced.
            try {
                itemString = itemString.replace("[Title]", item.title);
                itemString = itemString.replace("[Description]", item.description);
                itemString = itemString.replace("[Link]", item.link);
                itemString = itemString.replace("[Date]", item.date);
            } catch (Exception ignored) {
            }

            // Only "left" and "right" produce inline spans; any other direction gives one div per
            // item.
            if (direction.equals("left") || direction.equals("right")) {
                rssItemsContent.append("<span class=\"article\">").append(itemString).append("</span>");
            } else {
                rssItemsContent.append("<div class=\"XiboRssItem\">").append(itemString).append("</div>");
            }
        }

        return rssItemsContent.toString();
    }

    @Override
    public void preload() {
        // ended is set by markReady when content comes through loadContent.
        if (ended) {
            // Don't do anything else
            return;
        }

        super.preload();

        if (mediaOptions.getOptionOrDefault("xmds", "0").equals("1")
                || InstallationState.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
            loadContent(5);
        }
    }
}
