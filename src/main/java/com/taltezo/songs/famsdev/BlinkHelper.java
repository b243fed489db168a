package com.taltezo.songs.famsdev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the audio screens'
 * tick toggles the current time so that it blinks while paused.
 */
public class BlinkHelper {
    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposts itself after each tick, so ticks go on until stop().
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; starting again while running keeps a single loop. */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes after half a second, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
