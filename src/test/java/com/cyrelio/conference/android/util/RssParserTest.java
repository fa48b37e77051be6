/*
 * Runs RssParser on feeds under /rss/ in the test resources, collecting each BlogItem through an
 * item listener in the order it arrives. It checks the decoded fields, that a read failure reaches
 * the caller, that a malformed feed keeps the items before the fault, and the sort order that
 * BlogItem's compareTo gives.
 */
package com.cyrelio.conference.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrelio.conference.android.model.BlogItem;

import org.junit.Test;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RssParserTest {

    /**
     * The items are all collected by the time parse returns, and the tests rely on that.
     */
    private List<BlogItem> parse(String url) throws Exception {
        RssParser parser = new RssParser(url);
        final List<BlogItem> items = new ArrayList<BlogItem>();
        parser.addItemListener(new AbstractRssParser.IRssItemListener<BlogItem>() {
            @Override
            public void onItemAvailable(BlogItem item) {
                items.add(item);
            }
        });
        parser.parse();
        return items;
    }

    /**
     * The result is a classpath URL string, so it fails with NullPointerException if the resource
     * is missing.
     */
    private String resource(String name) {
        return getClass().getResource("/rss/" + name).toString();
    }

    @Test
    public void itemsCarryTheirDecodedFields() throws Exception {
        List<BlogItem> items = parse(resource("feed.xml"));

        // The channel's own title and link make no item.
        assertEquals(2, items.size());
        BlogItem first = items.get(0);
        assertEquals("Speakers\u2019 lounge opens", first.getTitle());
        assertEquals("Ann Lee", first.getCreator());
        assertEquals("http://news.example/lounge", first.getLink());
        assertEquals("Nov 10, 2026", first.getPubDate());
        assertTrue(first.getContent().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head>"));
        assertTrue(first.getContent().endsWith("<p>It&rsquo;s on the 2nd floor</p></body></html>"));

        BlogItem second = items.get(1);
        assertEquals("Schedule posted", second.getTitle());
        // An item without a pubDate gives null, not an empty string.
        assertNull(second.getPubDate());
    }

    private static BlogItem dated(String pubDate) {
        BlogItem item = new BlogItem();
        item.setPubDate(pubDate);
        return item;
    }

    @Test
    public void itemsSortNewestFirstAndUnreadDatesLast() {
        BlogItem october = dated("Fri, 02 Oct 2026 09:00:00 +0000");
        BlogItem november = dated("Tue, 10 Nov 2026 12:00:00 +0000");
        BlogItem unread = dated("sometime soon");
        List<BlogItem> items = new ArrayList<BlogItem>(Arrays.asList(unread, october, november));
        Collections.sort(items);
        // Newest comes first: November, then October. A date that cannot be read sorts after both.
        assertEquals(Arrays.asList(november, october, unread), items);
    }

    @Test(expected = FileNotFoundException.class)
    public void anUnreadableFeedReachesTheCaller() throws Exception {
        // The URL is built from the existing feed.xml, so resource does not fail, and the error
        // comes from opening the missing file.
        parse(resource("feed.xml").replace("feed.xml", "missing.xml"));
    }

    @Test
    public void aMalformedFeedEndsQuietlyWithTheItemsBeforeTheFault() throws Exception {
        List<BlogItem> items = parse(resource("broken.xml"));

        // The parse ends without an exception and keeps only the item read before the fault.
        assertEquals(1, items.size());
        assertEquals("First", items.get(0).getTitle());
    }
}
