/*
 * Offers the screens two static ad calls: showContentAd, which takes the screen and its ad layout,
 * and refresh. Both bodies are empty, so the order of calls has no effect.
 */
package com.mivorio.dev391844.app461738;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. This build has no ad network: nothing is loaded, and nothing is
 * put into the layout the screens pass (R.id.contentAdLayout stays as the layout defines it).
 */
final class AdManager {
    /**
     * Private, so the class is only used through its static methods.
     */
    private AdManager() {
    }

    /** Would load a content ad into layout; the layout may be null. Does nothing here. */
    static void showContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads when a screen restarts. Does nothing here. */
    static void refresh() {
    }
}
