/*
 * Drives MediaPlayerActivity under Robolectric's shadow media player and metadata retriever,
 * checking the screen, the player state and the notification together. setUp gives every sound a
 * one-second length and its file name as title. finishTrack's one-second idle therefore ends
 * exactly one track, and a shown title identifies a position in names. MusicPlayerHelper keeps the
 * player in a static field, so tearDown stops it and clears the field by reflection, and each test
 * starts with no player.
 */
package com.jalroren.adventuremapsminecraft.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalroren.adventuremapsminecraft.R;
import com.jalroren.adventuremapsminecraft.mediaplayer.MusicPlayer;
import com.jalroren.adventuremapsminecraft.mediaplayer.MusicPlayerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private MediaPlayerActivity activity;
    private String[] names;
    private int last;

    @After
    public void tearDown() throws Exception {
        // The player is process-wide, and the test process outlives each test.
        if (MusicPlayerHelper.getMusicPlayer() != null) {
            MusicPlayerHelper.stopMusicPlayer();
        }
        // Clearing the static field makes getMusicPlayer return null again for the next test,
        // which screenButtonsNeedPlayerExceptPlay asserts.
        Field musicPlayer = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        musicPlayer.setAccessible(true);
        musicPlayer.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Every sound lasts a second and is tagged with its file name as title, without artist.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The transform keys an asset descriptor by its start offset. The addMetadata calls below
        // build their keys through the same transform, so sounds at different offsets carry
        // different titles.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        activity = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        names = activity.getAssets().list("sounds");
        // The index of the final sound, used to test wrapping and the end of the list.
        last = names.length - 1;
        for (String name : names) {
            AssetFileDescriptor afd = activity.getAssets().openFd("sounds/" + name);
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, name);
        }
    }

    /**
     * Passes no view; the position doubles as the row id, and the activity uses only the position.
     */
    private void choose(int position) {
        ((ListView) activity.findViewById(R.id.soundList)).performItemClick(null, position, position);
    }

    private String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private MusicPlayer player() {
        return MusicPlayerHelper.getMusicPlayer();
    }

    private List<Notification> notifications() {
        Context application = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * Idling right after sending lets the receivers run before the caller's assertions.
     */
    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One second equals the media length set in setUp, so this idle plays the current track to
     * completion.
     */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void chosenSoundPlaysAndShowsInNotification() {
        // Index 1 rather than 0 shows the chosen sound, not the first, is the one played and
        // announced.
        choose(1);

        assertTrue(player().isPlaying());
        assertEquals(names[1], shown(R.id.title));
        assertEquals("Unknown artist", shown(R.id.artist));
        assertEquals("Pause", shown(R.id.play));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Now playing:", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text is artist, a dash, then title, with the artist placeholder filled
        // in.
        assertEquals("Unknown artist - " + names[1],
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first track's buttons view already shows the placeholders for missing tags.
        View buttons = notification.bigContentView.apply(activity, null);
        assertEquals(names[1], text(buttons, R.id.notificationTitle));
        assertEquals("Unknown artist", text(buttons, R.id.notificationArtist));
    }

    @Test
    public void nextAndBackWrapAtBothEnds() {
        // Next from the last sound wraps to the first, and back from the first wraps to the last.
        choose(last);
        activity.findViewById(R.id.next).performClick();
        assertEquals(names[0], shown(R.id.title));
        activity.findViewById(R.id.back).performClick();
        assertEquals(names[last], shown(R.id.title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void finishedTrackFollowsRepeatModeAndShuffle() {
        // With repeat off, finishing a middle track moves on to the next and keeps playing.
        choose(0);
        finishTrack();
        assertEquals(names[1], shown(R.id.title));
        assertTrue(player().isPlaying());

        // Without repeat the list rewinds to the first track and stops there.
        choose(last);
        finishTrack();
        assertEquals(names[0], shown(R.id.title));
        assertFalse(player().isPlaying());
        assertEquals("Play", shown(R.id.play));

        // One click moves the mode from off to all, so finishing the last track starts the first
        // and keeps playing.
        activity.findViewById(R.id.repeat).performClick();
        assertEquals("Repeat: all", shown(R.id.repeat));
        choose(last);
        finishTrack();
        assertEquals(names[0], shown(R.id.title));
        assertTrue(player().isPlaying());

        // From all to one: the finished first track plays again.
        activity.findViewById(R.id.repeat).performClick();
        assertEquals("Repeat: one", shown(R.id.repeat));
        finishTrack();
        assertEquals(names[0], shown(R.id.title));
        assertTrue(player().isPlaying());

        // From one back to off, then shuffle is turned on.
        activity.findViewById(R.id.repeat).performClick();
        assertEquals("Repeat: off", shown(R.id.repeat));
        activity.findViewById(R.id.shuffle).performClick();
        assertEquals("Shuffle: on", shown(R.id.shuffle));
        choose(last);
        ((TextView) activity.findViewById(R.id.title)).setText("");
        finishTrack();
        assertTrue(Arrays.asList(names).contains(shown(R.id.title)));
        assertTrue(player().isPlaying());
    }

    @Test
    public void notificationButtonsDrivePlayer() {
        choose(0);
        // The same action toggles pause and play, and the notification stays while paused.
        broadcast(MusicPlayer.WIDGET_BUTTON);
        assertFalse(player().isPlaying());
        assertEquals("Play", shown(R.id.play));
        assertEquals(1, notifications().size());
        broadcast(MusicPlayer.WIDGET_BUTTON);
        assertTrue(player().isPlaying());
        assertEquals("Pause", shown(R.id.play));

        broadcast(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertEquals(names[1], shown(R.id.title));
        broadcast(MusicPlayer.WIDGET_BUTTON_BACK);
        assertEquals(names[0], shown(R.id.title));

        // Close stops playback and removes the notification, and the screen's button follows.
        broadcast(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertFalse(player().isPlaying());
        assertEquals("Play", shown(R.id.play));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void screenButtonsNeedPlayerExceptPlay() {
        // None of these creates a player, so the repeat label keeps its off text.
        for (int id : new int[]{R.id.next, R.id.back, R.id.repeat, R.id.shuffle}) {
            activity.findViewById(id).performClick();
        }
        assertNull(player());
        assertEquals("Repeat: off", shown(R.id.repeat));

        // Play with no player builds one, and it starts at the first sound.
        activity.findViewById(R.id.play).performClick();
        assertTrue(player().isPlaying());
        assertEquals(names[0], shown(R.id.title));
        activity.findViewById(R.id.play).performClick();
        assertFalse(player().isPlaying());
        assertEquals("Play", shown(R.id.play));

        // Opened again from the notification, the new screen shows the player and follows it.
        MediaPlayerActivity reopened = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        assertEquals(names[0], text(reopened.getWindow().getDecorView(), R.id.title));
        assertEquals("Play", text(reopened.getWindow().getDecorView(), R.id.play));
        // The reopened screen follows because its onCreate made it the listener of the running
        // player.
        player().next();
        assertEquals(names[1], text(reopened.getWindow().getDecorView(), R.id.title));
    }
}
