/*
 * Repeats a task on the main thread every 500 ms: start() posts one tick, each tick runs the task
 * and posts itself again, and stop() clears the flag and removes the queued tick, which ends the
 * chain.
 */
package com.valmetro.edsheeransongstophits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class BlinkHandler {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next run is timed from when the task returned, so a slow task stretches the gap
            // between runs.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    /** Does nothing while already running, so the task is never posted twice. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
