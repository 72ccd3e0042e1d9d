/*
 * Declares two callbacks: one receives a list of RSS entries, the other takes no arguments.
 */
package com.jalroren.adventuremapsminecraft.interfaces;

import com.jalroren.adventuremapsminecraft.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {

    void onLoadFinished(List<RSSEntry> values);
    void onConnectionInternet();

}
