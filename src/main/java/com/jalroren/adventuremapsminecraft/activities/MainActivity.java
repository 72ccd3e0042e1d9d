/*
 * Starts loading the feed from the rss_url resource when created, and the task reports back
 * through the IAsyncTask callbacks with either the entries or a connection failure. Entries become
 * two-line rows with the title over the description. A failure, which MainActivityTest shows also
 * covers a malformed feed, shows a toast and leaves the list without an adapter.
 */
package com.jalroren.adventuremapsminecraft.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jalroren.adventuremapsminecraft.R;
import com.jalroren.adventuremapsminecraft.interfaces.IAsyncTask;
import com.jalroren.adventuremapsminecraft.models.rss.RSSEntry;
import com.jalroren.adventuremapsminecraft.utils.RssAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: lists the news feed and opens the music player.
 */
public class MainActivity extends Activity implements IAsyncTask {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The activity is passed both as the Context and as the IAsyncTask that receives the
        // result.
        new RssAsyncTask(getString(R.string.rss_url), this, this).execute();
    }

    @Override
    public void onLoadFinished(List<RSSEntry> values) {
        // Each row is a map whose keys match the from-array below, position by position, so
        // "title" fills text1 and "description" fills text2.
        List<Map<String, String>> rows = new ArrayList<>();
        for (RSSEntry entry : values) {
            Map<String, String> row = new HashMap<>();
            row.put("title", entry.getTitle());
            row.put("description", entry.getDescription());
            rows.add(row);
        }
        ListView list = (ListView) findViewById(R.id.rssList);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "description"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onConnectionInternet() {
        Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * The openPlayer view's click reaches this method, as MainActivityTest checks.
     */
    public void openPlayer(View view) {
        startActivity(new Intent(this, MediaPlayerActivity.class));
    }
}
