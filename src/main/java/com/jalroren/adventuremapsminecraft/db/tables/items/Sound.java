/*
 * Holds a sound's id and the asset path it plays from, both fixed at construction.
 */
package com.jalroren.adventuremapsminecraft.db.tables.items;

/**
 * One playable sound: its id and the asset path MusicPlayer opens.
 */
public class Sound {

    /**
     * MediaPlayerActivity uses the asset's file name as this id and passes it to MusicPlayer.init.
     */
    private final String soundId;
    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
