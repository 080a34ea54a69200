/*
 * Runs the given runnable on the main thread over and over: start posts one tick after a delay,
 * each tick runs the runnable and posts itself again, and stop removes the pending tick so the
 * chain ends.
 */
package fr.norvivan.sihrg;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every BLINK_MILLIS between start() and stop(), e.g. to blink
 * a label.
 */
public class BlinkHandler {
    private static final long BLINK_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // The next tick is posted after the runnable returns, so ticks are spaced BLINK_MILLIS
            // apart from the end of each run.
            handler.postDelayed(this, BLINK_MILLIS);
        }
    };

    public BlinkHandler(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; the first tick runs after BLINK_MILLIS. A second start restarts it. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
