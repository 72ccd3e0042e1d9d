/*
 * Declares a callback taking a fragment tag, back-stack flag and two titles.
 */
package com.jalroren.adventuremapsminecraft.interfaces;

public interface FragmentListener {

    void changeFragment(String fragmentTag, boolean addToBackStack, String actionBarTitle, String titleGa);
}
