/*
 * Playback control callbacks, implemented by MusicPlayer and invoked by its notification receiver.
 */
package com.jalroren.adventuremapsminecraft.interfaces;

public interface OnButtonsClickListener {

    void startPlay();

    void stopPlay();

    void next();

    void back();

    void pause();

}
