/*
 * Runs MainActivity against a local HTTP server and waits with LaunchApp.settle until the list has
 * an adapter or a toast has shown. One test checks the rows built from the stub feed and the
 * button that opens the player. The other checks that both a missing server and a cut-off feed end
 * in the no-connection toast with no adapter. tearDown stops the server so the next test can bind
 * port 8000 again.
 */
package com.jalroren.adventuremapsminecraft.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.jalroren.adventuremapsminecraft.LaunchApp;
import com.jalroren.adventuremapsminecraft.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves the feed where the rss_url setting points.
     */
    private void serve(byte[] feed) throws IOException {
        // A backlog of 0 lets the system choose its default; port 8000 is fixed, so only one
        // server can run at a time.
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/rss.xml", exchange -> {
            // The declared length equals the byte count, so the client reads exactly the feed and
            // nothing more.
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
    }

    private MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.rssList);
        // Waits on either outcome, so a failed load ends the wait as well, after ten seconds at
        // most.
        LaunchApp.settle(() -> list.getAdapter() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void listsFeedEntriesAndOpensPlayer() throws Exception {
        serve(Files.readAllBytes(Paths.get("stubs/rss/rss.xml")));
        MainActivity activity = launch();

        ListView list = (ListView) activity.findViewById(R.id.rssList);
        // The stub feed holds three items, and each adapter item is the row map built in
        // onLoadFinished.
        assertEquals(3, list.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("Castle map released", first.get("title"));
        assertEquals("A new adventure map with a castle to explore.", first.get("description"));
        assertEquals("Music pack", ((Map<?, ?>) list.getAdapter().getItem(2)).get("title"));
        assertNull(ShadowToast.getLatestToast());

        activity.findViewById(R.id.openPlayer).performClick();
        assertEquals(MediaPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableOrMalformedFeedShowsMessage() throws Exception {
        // No server is running yet, so the request to port 8000 fails.
        MainActivity activity = launch();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) activity.findViewById(R.id.rssList)).getAdapter());

        // Cleared so the next assertion can only see a toast from the second launch.
        ShadowToast.reset();
        // The body stops inside a title, so parsing fails and ends in the same toast as a missing
        // server.
        serve("<rss><channel><item><title>Cut".getBytes(StandardCharsets.UTF_8));
        activity = launch();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) activity.findViewById(R.id.rssList)).getAdapter());
    }
}
