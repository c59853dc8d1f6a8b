/*
 * Repeats a callback on the main looper: start() posts loop, which runs tick at once and then
 * re-posts itself every INTERVAL_MILLIS until stop() removes it.
 */
package com.ValraDex.modakeraMp3;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(final Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps a second start() from running two loops at once.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
