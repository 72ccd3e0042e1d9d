/*
 * Builds the sound list from the asset folder. Choosing a sound replaces the process-wide
 * MusicPlayer held by MusicPlayerHelper with a fresh one over the same list. The activity
 * registers as that player's listener, so track and play/pause changes arrive as onTrackChanged
 * and onStateChanged and refresh the title, artist, cover and play button. The screen buttons act
 * on whatever player MusicPlayerHelper holds at the time. A screen opened later therefore adopts
 * the running player in onCreate instead of creating one.
 */
package com.jalroren.adventuremapsminecraft.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalroren.adventuremapsminecraft.R;
import com.jalroren.adventuremapsminecraft.db.tables.items.Sound;
import com.jalroren.adventuremapsminecraft.mediaplayer.MusicPlayer;
import com.jalroren.adventuremapsminecraft.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sounds in assets/sounds, drives the MusicPlayer and shows its track and state. The
 * player's notification opens this screen.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener,
        AdapterView.OnItemClickListener {

    /**
     * Filled in the same order as the adapter's names, so a clicked row's position indexes the
     * matching Sound directly.
     */
    private final List<Sound> sounds = new ArrayList<>();
    private ImageView cover;
    private TextView title;
    private TextView artist;
    private Button play;
    private Button repeat;
    private Button shuffle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        cover = (ImageView) findViewById(R.id.cover);
        title = (TextView) findViewById(R.id.title);
        artist = (TextView) findViewById(R.id.artist);
        play = (Button) findViewById(R.id.play);
        repeat = (Button) findViewById(R.id.repeat);
        shuffle = (Button) findViewById(R.id.shuffle);

        List<String> names = new ArrayList<>();
        try {
            // The file name serves as both the id and the tail of the asset path, e.g. a.ogg gives
            // Sound("a.ogg", "sounds/a.ogg").
            for (String fileName : getAssets().list("sounds")) {
                sounds.add(new Sound(fileName, "sounds/" + fileName));
                names.add(fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ListView list = (ListView) findViewById(R.id.soundList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);

        // With no player there is nothing to show yet, so the labels keep their layout text until
        // a sound is chosen or Play is pressed.
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        if (player != null) {
            player.setMusicPlayerListener(this);
            showPlayer(player);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        play(sounds.get(position).getSoundId());
    }

    /**
     * init only works on a player that has never played, so every choice gets a new player that
     * keeps the old one's modes.
     */
    private void play(String soundId) {
        MusicPlayer old = MusicPlayerHelper.getMusicPlayer();
        // The old player is stopped first but still read afterwards, only for its repeat and
        // shuffle modes, so a new choice keeps the user's settings.
        if (old != null) {
            MusicPlayerHelper.stopMusicPlayer();
        }
        MusicPlayerHelper.initMusicPlayer(getApplicationContext());
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        player.setSounds(sounds);
        if (old != null) {
            player.setRepeateMode(old.getRepeateMode());
            player.enableShuffleRepeate(old.isShuffleEnabled());
        }
        // The listener is attached before init, so whatever init reports already reaches this
        // screen.
        player.setMusicPlayerListener(this);
        try {
            player.init(soundId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Refreshes the labels directly, so the screen is right even if no callback fires.
        showPlayer(player);
    }

    private void showPlayer(MusicPlayer player) {
        onTrackChanged();
        showModes(player);
    }

    private void showModes(MusicPlayer player) {
        // The mode value indexes the repeat_modes array, so each repeat constant must be a valid
        // index into it.
        repeat.setText(getResources().getStringArray(R.array.repeat_modes)[player.getRepeateMode()]);
        shuffle.setText(player.isShuffleEnabled() ? R.string.shuffle_on : R.string.shuffle_off);
    }

    public void onButtonClick(View view) {
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        // Without a player only Play acts: it builds one with a null id, which the tests show
        // starts the first sound. Next, back, repeat and shuffle are ignored.
        if (player == null) {
            if (view.getId() == R.id.play) {
                play(null);
            }
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (player.isPlaying()) {
                    player.stopPlay();
                } else {
                    player.startPlay();
                }
                break;
            }
            case R.id.next: {
                player.next();
                break;
            }
            case R.id.back: {
                player.back();
                break;
            }
            case R.id.repeat: {
                int mode = player.getRepeateMode();
                // Cycles off, all, one, off; any other value also falls back to NO_REPEATE.
                player.setRepeateMode(mode == MusicPlayer.NO_REPEATE ? MusicPlayer.REPEATE_ALL
                        : mode == MusicPlayer.REPEATE_ALL ? MusicPlayer.SINGLE_TRACK_REPEATE
                        : MusicPlayer.NO_REPEATE);
                showModes(player);
                break;
            }
            case R.id.shuffle: {
                player.enableShuffleRepeate(!player.isShuffleEnabled());
                showModes(player);
                break;
            }
        }
    }

    @Override
    public void onTrackChanged() {
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        // Only reached while MusicPlayerHelper holds a player, either from showPlayer or as that
        // player's listener.
        MediaMetadataRetriever mmr = player.getMediaMetadataRetriever();
        String track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artistName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Missing or empty tags show placeholders, e.g. a sound without an artist tag shows
        // unknown_artist.
        title.setText(TextUtils.isEmpty(track) ? getString(R.string.unknown_track) : track);
        artist.setText(TextUtils.isEmpty(artistName) ? getString(R.string.unknown_artist) : artistName);
        byte[] artBytes = mmr.getEmbeddedPicture();
        // A track without embedded art falls back to the music_disk drawable rather than keeping
        // the previous cover.
        if (artBytes != null) {
            cover.setImageBitmap(BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length));
        } else {
            cover.setImageResource(R.drawable.music_disk);
        }
        // A finished list rewinds without telling onStateChanged.
        onStateChanged(!player.isPlaying());
    }

    @Override
    public void onStateChanged(boolean stoped) {
        // True means stopped, so the button offers the opposite action: Play when stopped, Pause
        // while playing.
        play.setText(stoped ? R.string.play : R.string.pause);
    }
}
