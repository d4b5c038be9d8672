/*
 * Static helper that turns a millisecond position into a label for the player controls.
 */
package com.mivorio.dev391844.app461738;

/** Formats a playback time for the player controls. */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, rounded down to the whole second: 0 gives "0:00", 65,000 gives
     * "1:05" and an hour gives "60:00". Negative times give "0:00".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int rest = seconds % 60;
        // Minutes are not capped at 59: 3,725,000 ms gives 62 minutes and 5 seconds, "62:05".
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }
}
