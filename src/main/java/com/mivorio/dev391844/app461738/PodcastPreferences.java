/*
 * Static-only settings holder that cannot be instantiated; its one lookup ignores the context it
 * is given.
 */
package com.mivorio.dev391844.app461738;

import android.content.Context;

/**
 * The playback settings the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** STREAM, the one player type there is. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
