/*
 * Feeds RSSParser inline XML through a StringReader. The tests check that the channel's own title
 * and description create no entry and that child order inside an item does not matter. They also
 * check that surrounding spaces are trimmed, that CDATA markup comes through as plain text, and
 * that a feed without items yields an empty list.
 */
package com.jalroren.adventuremapsminecraft.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalroren.adventuremapsminecraft.models.rss.RSSEntry;

import org.junit.Test;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;

public class RSSParserTest {

    private List<RSSEntry> parse(String feed) throws Exception {
        return new RSSParser().parse(new InputSource(new StringReader(feed)));
    }

    @Test
    public void itemsBecomeEntriesInFeedOrder() throws Exception {
        List<RSSEntry> entries = parse("<rss version=\"2.0\"><channel><title>Feed</title>"
                + "<description>About the feed</description>"
                + "<item><title>One</title><description>First</description></item>"
                + "<item><description><![CDATA[<b>Second</b>]]></description><title> Two </title></item>"
                + "</channel></rss>");

        assertEquals(2, entries.size());
        assertEquals("One", entries.get(0).getTitle());
        assertEquals("First", entries.get(0).getDescription());
        assertEquals("Two", entries.get(1).getTitle());
        // The CDATA section is delivered as characters, so the markup inside it stays in the
        // description unparsed.
        assertEquals("<b>Second</b>", entries.get(1).getDescription());
    }

    @Test
    public void feedWithoutItemsGivesNoEntries() throws Exception {
        assertTrue(parse("<rss version=\"2.0\"><channel><title>Feed</title></channel></rss>").isEmpty());
    }
}
