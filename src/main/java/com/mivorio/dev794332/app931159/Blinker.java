package com.mivorio.dev794332.app931159;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every PERIOD_MS while started. The screens use it to blink the paused time. */
public class Blinker {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop reposts itself; stop's removeCallbacks breaks the chain. The first tick
            // comes after PERIOD_MS, not at once.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** A second start while running changes nothing, so the tick is never scheduled twice. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        // Removes a pending tick. It is harmless when the blinker never started.
        handler.removeCallbacks(loop);
    }
}
