/*
 * Tests TimeFormat's millisecond-to-minutes text and BlinkTimer's repeating tick, the latter
 * driven by simulated time on the paused main looper.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Test
    public void timeFormatGivesMinutesAndSeconds() {
        // Input is in milliseconds and seconds are cut off, not rounded: 9999 gives 0:09, 65000
        // gives 1:05, 4500000 gives 75:00 with no hour field, and a negative value gives 0:00.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:09", TimeFormat.format(9999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("75:00", TimeFormat.format(4500000));
        assertEquals("0:00", TimeFormat.format(-1));
    }

    @Test
    public void blinkTimerTicksOnceAPeriodHoweverOftenStartedAndStopsForGood() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        // Repeated start calls must add no ticks of their own: the 1500 ms of looper time must
        // give exactly 3.
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks.get());

        // Stopping twice must not throw, and 2000 ms later the count must still be 3.
        timer.stop();
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks.get());
    }
}
