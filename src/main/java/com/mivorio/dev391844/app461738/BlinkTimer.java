/*
 * Repeats an action on the main thread every PERIOD_MILLIS while running, with each tick posting
 * the next one from inside itself.
 */
package com.mivorio.dev391844.app461738;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). start() while
 * running and stop() while stopped change nothing, so the screens can call start() on every
 * Paused broadcast without stacking schedules.
 */
final class BlinkTimer {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // This is checked after the action runs, so a stop() called from within the action
                // also ends the repeats.
                if (running) {
                    handler.postDelayed(this, PERIOD_MILLIS);
                }
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start(), not at once.
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        // Removing the pending post means a tick that is already queued does not run after stop().
        handler.removeCallbacks(tick);
    }
}
