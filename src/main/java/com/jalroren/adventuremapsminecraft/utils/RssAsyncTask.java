/*
 * Fetches and parses an RSS feed off the UI thread. doInBackground reads the URL's stream into
 * RSSParser and stores any exception in a field instead of throwing it. onPostExecute reads that
 * field back on the UI thread to tell the IAsyncTask callback either the parsed entries or a
 * connection failure.
 */
package com.jalroren.adventuremapsminecraft.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.jalroren.adventuremapsminecraft.interfaces.IAsyncTask;
import com.jalroren.adventuremapsminecraft.models.rss.RSSEntry;

import java.net.URL;
import java.util.List;

import org.xml.sax.InputSource;

public class RssAsyncTask extends AsyncTask<Void, Void, List<RSSEntry>> {

    private String urlStr;
    private Context context;
    private RSSParser parser;
    private IAsyncTask asyncTask;
    private URL url;
    private Exception exception = null;

    public RssAsyncTask() {}

    public RssAsyncTask(final String urlStr, final IAsyncTask asyncTask, final Context context) {

        this.urlStr = urlStr;
        this.asyncTask = asyncTask;
        this.context = context;
    }

    @Override
    protected List<RSSEntry> doInBackground(Void... params) {

        List<RSSEntry> rssDataList = null;
        try {
            parser = new RSSParser();
            url = new URL(urlStr);
            // Any failure here, such as a malformed URL, a network error or a parse error, leaves
            // rssDataList null and is recorded for onPostExecute.
            rssDataList = parser.parse(new InputSource(url.openStream()));
        } catch (Exception e) {
            exception = e;
        }
        return rssDataList;
    }

    @Override
    protected void onPostExecute(List<RSSEntry> rssDataList) {

        // The branch depends on the stored exception, not on the list, so a successful parse is
        // passed on as it is.
        if (exception == null) {
            asyncTask.onLoadFinished(rssDataList);
        } else {
            asyncTask.onConnectionInternet();
        }
    }
}
