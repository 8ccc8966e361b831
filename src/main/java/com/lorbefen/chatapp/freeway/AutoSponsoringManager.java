/*
 * Singleton timer on the main thread. At each tick it checks the Freeway session and starts a
 * sponsored session when the status is not SPONSORED, then schedules the next tick.
 */
package com.lorbefen.chatapp.freeway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syntonic.freewaysdk.android.Session;
import com.syntonic.freewaysdk.android.Status;

/**
 * Restarts the Freeway sponsored session every interval (seconds) whenever it is not sponsored.
 */
public class AutoSponsoringManager {
    private static AutoSponsoringManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long intervalMs;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (Session.getStatus() != Status.SPONSORED) {
                Session.startSponsoredSession();
            }
            // The tick reschedules itself every time, so the checks go on indefinitely.
            handler.postDelayed(this, intervalMs);
        }
    };

    private AutoSponsoringManager(int interval) {
        // The interval is at least one second; for example 30 gives 30000 ms, and 0 or a negative
        // value gives 1000 ms.
        this.intervalMs = Math.max(1, interval) * 1000L;
    }

    /**
     * The interval is used only by the first call that creates the instance; later values are
     * ignored, and the context is not used.
     */
    public static synchronized AutoSponsoringManager getInstance(Context context, boolean startNow, int interval) {
        if (instance == null) {
            instance = new AutoSponsoringManager(interval);
        }
        if (startNow) {
            instance.startTimer();
        }
        return instance;
    }

    public void startTimer() {
        // Any pending tick is removed first, so repeated calls leave only one chain of ticks
        // running.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, intervalMs);
    }
}
