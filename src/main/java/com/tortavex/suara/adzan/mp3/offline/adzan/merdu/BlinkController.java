package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(). stop() runs one more
 * tick after an odd number of them, so that what the tick toggles is as it was before start().
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private int ticks;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            ticks++;
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Begins ticking. A second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        if (ticks % 2 != 0) {
            tick.run();
        }
        ticks = 0;
        running = false;
        handler.removeCallbacks(loop);
    }
}
