/*
 * Runs a caller-supplied Runnable on the main looper again and again. start() schedules the loop
 * to fire after one interval, the loop runs the tick and then posts itself again, and stop()
 * removes the pending post.
 */
package com.ixnerio.ikikardesh;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Clearing any pending post first means a second start() call can't leave two loops
        // running side by side.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
