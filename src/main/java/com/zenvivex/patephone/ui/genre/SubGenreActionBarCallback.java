/*
 * Receives the plate or list choice made by GenreFragment's menu switcher.
 */
package com.zenvivex.patephone.ui.genre;

interface SubGenreActionBarCallback {
    void onSwitch(boolean plateView);
}
