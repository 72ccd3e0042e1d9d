/*
 * Declares a callback that opens a screen by name with a back-trace flag.
 */
package com.jalroren.adventuremapsminecraft.interfaces;

public interface NavigationListener {

    void openScreen(String screenName, boolean isNeedBackTrace);

}
