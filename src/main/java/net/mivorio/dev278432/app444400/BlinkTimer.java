/*
 * Runs the Runnable passed in on the main looper every INTERVAL_MS. The first tick comes one
 * interval after start, not at once. The running flag and a repeater that posts itself again keep
 * at most one chain of posts alive, and stop removes the pending post so the chain ends.
 */
package net.mivorio.dev278432.app444400;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the station
 * screens blink the time text with it while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * Posts itself again after each tick, so one post keeps the chain going until removeCallbacks
     * removes it.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting a running timer changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
