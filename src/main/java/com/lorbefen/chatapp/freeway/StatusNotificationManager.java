/*
 * Singleton poller on the main thread. Every five seconds it reads the Freeway session status and
 * passes it to the Observable's observers whenever it differs from the last status seen.
 */
package com.lorbefen.chatapp.freeway;

import android.os.Handler;
import android.os.Looper;

import com.syntonic.freewaysdk.android.Session;
import com.syntonic.freewaysdk.android.Status;

import java.util.Observable;

/**
 * Watches the Freeway session status and notifies observers with the new Status on each change.
 */
public class StatusNotificationManager extends Observable {
    private static final long POLL_INTERVAL_MS = 5000;
    private static StatusNotificationManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Status lastStatus;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            Status status = Session.getStatus();
            if (status != lastStatus) {
                lastStatus = status;
                // notifyObservers only notifies after setChanged, so this call is required.
                setChanged();
                notifyObservers(status);
            }
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public static synchronized StatusNotificationManager getInstance() {
        if (instance == null) {
            instance = new StatusNotificationManager();
        }
        return instance;
    }

    public void registerStatusCallback() {
        // Clearing lastStatus makes the first poll after registering always notify the current
        // status.
        lastStatus = null;
        // Removing the pending poll keeps repeated calls from starting parallel polling chains.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }
}
