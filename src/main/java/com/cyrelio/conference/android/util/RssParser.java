/*
 * Turns an RSS feed into BlogItem objects. An item start tag opens a new item, and the end tags of
 * its title, creator, content:encoded, pubDate and link children copy the buffered text into it.
 * The item end tag hands the item to the listeners. Matching fields outside an item, such as the
 * channel title, are skipped because currentItem is null there.
 */
package com.cyrelio.conference.android.util;

import com.cyrelio.conference.android.model.BlogItem;

import org.xml.sax.Attributes;

public class RssParser extends AbstractRssParser<BlogItem> {

    private BlogItem currentItem;

    public RssParser(String url) {
        super(url);
    }

    @Override
    public void startElement(String namespaceURI, String localName,
        String qName, Attributes atts) {
        if (localName.equalsIgnoreCase("item")) {
            currentItem = new BlogItem();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        if (localName.equalsIgnoreCase("item")) {
            fireItemListeners(currentItem);
            currentItem = null;
        } else if (localName.equalsIgnoreCase("title")) {
            if (currentItem != null) {
                currentItem.setTitle(consumeCurrentTagText());
            }
        } else if (localName.contains("creator")) {
            if (currentItem != null) {
                currentItem.setCreator(consumeCurrentTagText());
            }
        } else if (localName.contains("encoded")) {
            // content:encoded carries the full HTML body
            if (currentItem != null) {
                // The raw, untrimmed buffer is passed here, unlike the other fields.
                currentItem.setContent(text.toString());
            }
        } else if (localName.equalsIgnoreCase("pubDate")) {
            if (currentItem != null) {
                currentItem.setPubDate(consumeCurrentTagText());
            }
        } else if (localName.equalsIgnoreCase("link")) {
            if (currentItem != null) {
                currentItem.setLink(consumeCurrentTagText());
            }
        }
        // Clearing after every end tag limits each field to the text since the previous end tag.
        // Whitespace picked up before a start tag is removed by the trim in consumeCurrentTagText.
        text.setLength(0);
    }
}
