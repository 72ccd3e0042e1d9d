/*
 * An immutable pair of strings filled by RSSParser; either one is null when the item lacked that
 * element.
 */
package com.jalroren.adventuremapsminecraft.models.rss;

/**
 * The title and description of one feed entry.
 */
public class RSSEntry {

    private final String title;
    private final String description;

    public RSSEntry(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
