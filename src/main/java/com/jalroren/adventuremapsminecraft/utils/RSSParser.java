/*
 * Parses with a SAX handler that gathers element text into one buffer. When a title or description
 * closes inside an item, the buffer is copied into that field. Closing the item appends an
 * RSSEntry to the list the method returns. Parser and I/O errors propagate, so a malformed feed
 * yields an exception rather than a partial list.
 */
package com.jalroren.adventuremapsminecraft.utils;

import com.jalroren.adventuremapsminecraft.models.rss.RSSEntry;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Turns each item of an RSS 2.0 feed into an RSSEntry, in feed order.
 */
public class RSSParser {

    public List<RSSEntry> parse(InputSource source)
            throws ParserConfigurationException, SAXException, IOException {
        final List<RSSEntry> entries = new ArrayList<>();
        SAXParserFactory.newInstance().newSAXParser().parse(source, new DefaultHandler() {

            // Cleared at every start tag, so it holds only the text since the latest start tag,
            // e.g. " Two " for <title> Two </title>.
            private final StringBuilder text = new StringBuilder();
            private boolean inItem = false;
            private String title;
            private String description;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (qName.equals("item")) {
                    inItem = true;
                    // Resetting here gives an item without a title or description null instead of
                    // the previous item's value.
                    title = null;
                    description = null;
                }
                text.setLength(0);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // SAX may deliver one element's text in several chunks, and appending joins them.
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // The channel has a title and description of its own, outside any item.
                if (!inItem) {
                    return;
                }
                if (qName.equals("title")) {
                    title = text.toString().trim();
                } else if (qName.equals("description")) {
                    description = text.toString().trim();
                } else if (qName.equals("item")) {
                    // Entries are added as items close, so the list keeps feed order.
                    entries.add(new RSSEntry(title, description));
                    inItem = false;
                }
            }
        });
        return entries;
    }
}
