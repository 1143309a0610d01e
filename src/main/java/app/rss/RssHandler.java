/*
 * Collects RSS items from SAX callbacks. Each start tag clears the text buffer, and characters
 * accumulate into it. Each end tag inside an item stores the trimmed text in the matching field,
 * with tag names compared case-insensitively. An item joins the list only when its closing tag is
 * seen, so a feed cut off mid-item drops that item.
 */
package app.rss;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the items of an RSS feed: each item's title, description, link and publication date.
 */
public final class RssHandler extends DefaultHandler {
    public final ArrayList<RssItem> items = new ArrayList<>();
    private RssItem item;
    private final StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (qName.equalsIgnoreCase("item")) {
            item = new RssItem();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Tags outside any item, such as the channel's own title and description, are ignored.
        if (item == null) {
            return;
        }
        String value = text.toString().trim();
        if (qName.equalsIgnoreCase("item")) {
            items.add(item);
            item = null;
        } else if (qName.equalsIgnoreCase("title")) {
            item.title = value;
        } else if (qName.equalsIgnoreCase("description")) {
            item.description = value;
        } else if (qName.equalsIgnoreCase("link")) {
            item.link = value;
        } else if (qName.equalsIgnoreCase("pubDate")) {
            item.date = value;
        }
    }
}
