package com.valmetro.edsheeransongstophits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules behind the music controls' time texts and the paused time's blinking. */
@RunWith(RobolectricTestRunner.class)
public class ControlsHelpersTest {
    @Test
    public void timesReadMinutesSecondsAndHoursFromOneHourOn() {
        assertEquals("0:00 0:00 0:09 1:01 59:59 1:00:00 10:02:03",
                TimeFormatter.format(-1) + " " + TimeFormatter.format(999) + " " + TimeFormatter.format(9000) + " "
                        + TimeFormatter.format(61000) + " " + TimeFormatter.format(3599999) + " "
                        + TimeFormatter.format(3600000) + " " + TimeFormatter.format(36123000));
    }

    @Test
    public void blinkingRunsEveryHalfSecondOnceHoweverOftenStartedUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        BlinkHandler blinker = new BlinkHandler(runs::incrementAndGet);
        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs.get());
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs.get());
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, runs.get());
    }
}
