/*
 * Repeats a caller's blink Runnable on the main looper. start posts tick once, and each tick runs
 * blink and then posts itself again 500 ms later, so the loop lives only in the handler queue.
 * stop clears running and removes the pending tick, which ends the loop.
 */
package com.mivorio.dev341420.app412749;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every 500 ms on the main thread until stopped. start() while running
 * changes nothing.
 */
public final class BlinkController
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable blink)
    {
        this.blink = blink;
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
