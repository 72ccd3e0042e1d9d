/*
 * Plays a list of Sound items from the app's assets through a MediaPlayer subclass and mirrors the
 * current track in an ongoing notification with controls. Callers set the list with setSounds,
 * then init picks a track and starts it. next, back and onCompletion move currentSound according
 * to the repeat and shuffle settings and call loadTrack, which reloads the player and resumes only
 * if playback was running. The static started flag is shared with the static SwitchButtonListener,
 * whose onReceive uses it to choose between pausing and resuming. musicPlayerListener must be set
 * before any track change or pause, because it is called without a null check.
 */
package com.jalroren.adventuremapsminecraft.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.jalroren.adventuremapsminecraft.R;
import com.jalroren.adventuremapsminecraft.activities.MediaPlayerActivity;
import com.jalroren.adventuremapsminecraft.db.tables.items.Sound;
import com.jalroren.adventuremapsminecraft.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    /**
     * Broadcast actions for the four notification buttons; onReceive maps each one to a player
     * method, and WIDGET_BUTTON toggles play and pause.
     */
    public static final String WIDGET_BUTTON = "com.jalroren.adventuremapsminecraft.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.jalroren.adventuremapsminecraft.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_BACK = "com.jalroren.adventuremapsminecraft.WIDGET_BUTTON_BACK";
    public static final String WIDGET_BUTTON_CLOSE = "com.jalroren.adventuremapsminecraft.WIDGET_BUTTON_CLOSE";

    /**
     * Repeat modes. setRepeateMode turns SINGLE_TRACK_REPEATE into MediaPlayer looping, and
     * onCompletion skips advancing in that mode.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;

    /**
     * True while playing: set by start and startPlay, cleared by pause, stop, stopPlay and by the
     * end of the list under NO_REPEATE. It is static so the static receiver can read it, and
     * loadTrack resumes playback only when it is true.
     */
    private static boolean started = false;

    public interface MusicPlayerListener {

        void onTrackChanged();

        void onStateChanged(boolean stoped);
    }

    /**
     * Index into sounds; next and back wrap it so it stays in 0..size-1 for the list it was
     * computed against.
     */
    private int currentSound = 0;

    private int repeateMode = NO_REPEATE;
    /**
     * Public field that enableShuffleRepeate also sets; when true, next, back and onCompletion
     * jump to a random index, which may be the current one.
     */
    public boolean shuffleEnabled = false;
    private Random r = new Random();

    private List<Sound> sounds;
    private final Context context;
    private NotificationManager mNotificationManager;
    /**
     * Retriever for the current track's metadata. It is released and replaced on every load.
     */
    private MediaMetadataRetriever mmr;
    private Notification musicNotification;
    /**
     * A single RemoteViews reused for every track; loads update its cover and texts, and on API
     * 16+ it becomes the notification's expanded view.
     */
    private RemoteViews view;
    private String track;
    private String artist;
    private String name;
    private MusicPlayerListener musicPlayerListener;
    private SwitchButtonListener switchButtonListener;

    private PendingIntent resultPendingIntent;

    public MusicPlayer(Context context) {
        this.context = context;
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();

        setLooping(false);
        setOnCompletionListener(this);
        switchButtonListener = new SwitchButtonListener();
        // The receiver's listener is static, so each new MusicPlayer replaces the previous one as
        // the target of button broadcasts.
        SwitchButtonListener.setListener(this);
        // stop() unregisters this receiver, so stop can run only once per instance; a second
        // unregisterReceiver call throws IllegalArgumentException.
        context.registerReceiver(switchButtonListener, new IntentFilter());

        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The synthetic back stack makes Back from MediaPlayerActivity go to its parent, and
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0.
        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // In single-track mode nothing is done here, because looping replays the track.
        if (repeateMode != SINGLE_TRACK_REPEATE) {
            // With shuffle on, NO_REPEATE and REPEATE_ALL behave alike and playback never stops on
            // its own. An empty list makes nextInt(0) throw IllegalArgumentException.
            if (shuffleEnabled) {
                currentSound = r.nextInt(sounds.size());
                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                switch (repeateMode) {
                    case NO_REPEATE: {
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            currentSound = 0;
                            // Clearing started makes loadTrack prepare the first track without
                            // playing it, so playback halts at the start of the list.
                            started = false;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    case REPEATE_ALL: {
                        if (currentSound < sounds.size() - 1) {
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Unlike NO_REPEATE, started stays true here, so loadTrack restarts
                            // playback from index 0.
                            currentSound = 0;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * Stores the given list itself and leaves currentSound unchanged. If the new list is shorter,
     * the next load can index past its end.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.isEmpty();
    }

    /**
     * Linear search by sound id; the first match wins, and if no id matches, currentSound keeps
     * its old value.
     */
    private void selectSound(String id) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Reloads the player for currentSound: it reads title, artist and cover art with a fresh
     * retriever, then resets and prepares the player synchronously. An IOException from opening or
     * preparing propagates to callers, which print it and carry on.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // reset() returns the player to the idle state; calling setDataSource on a player that
        // already has a source throws IllegalStateException.
        reset();
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        prepare();
        afd.close();
        // setName runs before the texts are set, so missing metadata appears in the notification
        // as the placeholder strings.
        setName();
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            // Embedded art is decoded into a bitmap for the cover; tracks without art get the
            // music_disk drawable.
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // start() also reposts the notification with the new name, so a running session keeps its
        // notification current.
        if (started) {
            start();
        }
    }

    /**
     * First load. An empty or null id keeps the current index. Unlike loadTrack it does not call
     * reset(), so the player must still be idle, and it always starts playback at full volume.
     */
    public void init(String id) throws IOException {
        if (!TextUtils.isEmpty(id)) {
            selectSound(id);
        }
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] artBytes = mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        setName();
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // The source is set only after the metadata and notification texts are ready, so start()
        // below posts the notification with this track's name.
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        prepare();
        afd.close();
        setVolume(1, 1);
        start();
    }

    /**
     * The returned retriever is released on the next track load, so callers should not keep it
     * across track changes.
     */
    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Replaces empty metadata with placeholders in the fields themselves. Example: artist null and
     * track "Song" give name "Unknown artist - Song".
     */
    public void setName() {
        if (TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }

        if (TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        name = artist + " - " + track;
    }

    /**
     * Only SINGLE_TRACK_REPEATE enables looping. Any other value, including an unknown one,
     * disables it; an unknown value then makes onCompletion advance only when shuffle is on.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE: {
                setLooping(true);
                break;
            }
            default: {
                setLooping(false);
                break;
            }
        }
    }

    public void enableShuffleRepeate(boolean enabled) {
      shuffleEnabled = enabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Every start posts the notification: a plain text one below API 16, or one with the custom
     * button view from API 16 on.
     */
    @Override
    public void start() {
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }
        started = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {
        Intent intent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);
        intent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);
        intent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);
        intent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);
        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();
        // The play slot shows the pause image while playing; stopPlay and pause swap it back.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        musicNotification.bigContentView = view;
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Fallback for older APIs: a text-only notification with no buttons and no stored
     * musicNotification.
     */
    private void addNotification() {

        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setContentText(name)
                .setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());

    }

    @Override
    public void stop() {
        mNotificationManager.cancelAll();
        context.unregisterReceiver(switchButtonListener);
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    @Override
    public void next() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            if (currentSound < sounds.size() - 1) {
                currentSound++;
            } else {
                currentSound = 0;
            }
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void back() {
        if (shuffleEnabled) {
            currentSound = r.nextInt(sounds.size());
        } else {
            if (currentSound > 0) {
                currentSound--;
            } else {
                currentSound = sounds.size() - 1;
            }
        }

        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void startPlay() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    @Override
    public void stopPlay() {
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Static so the system can create it without a MusicPlayer instance; it reaches the player
     * only through the static clickListener and the started flag.
     */
    public static class SwitchButtonListener extends BroadcastReceiver {

        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener clickListener) {
            SwitchButtonListener.clickListener = clickListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The play button chooses its action from started: pause while playing, otherwise
            // resume. Actions matching none of the four branches are only logged.
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                if (started) {
                    if (clickListener != null) {
                        clickListener.stopPlay();
                    }
                } else {
                    if (clickListener != null) {
                        clickListener.startPlay();
                    }
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) {
                    clickListener.next();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) {
                    clickListener.back();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) {
                    clickListener.pause();
                }
            }
            Log.d("BUTTON_INTENT", intent.getAction());
        }
    }

}
