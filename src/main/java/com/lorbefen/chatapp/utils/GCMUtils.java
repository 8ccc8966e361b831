/*
 * Gets a GCM registration id on a worker thread and sends it to the server as a user property. The
 * worker hands the id to the main thread, which stores it in registrationId. pushGCMId either
 * sends the id at once or sets pushPending; in the second case the main-thread callback sends it
 * when the id arrives. So the push goes out after whichever of the two finishes last. A failed
 * registration is only logged: the id stays null and a pending push is never sent.
 */
package com.lorbefen.chatapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorbefen.chatapp.base.DefaultFutureCallBack;
import com.lorbefen.chatapp.service.Service;

import java.io.IOException;

/**
 * Registers with GCM off the main thread and sends the registration id to the server.
 */
public class GCMUtils {
    private static final String TAG = "GCMUtils";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static String registrationId;
    private static boolean pushPending;

    public static void initGCM(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register blocks on the network and can throw IOException, so it runs here
                    // rather than on the main thread. The application context keeps the thread
                    // from holding an activity.
                    final String id = GoogleCloudMessaging.getInstance(appContext).register(SENDER_ID);
                    // Posting to the main looper means the stored id and any deferred push are
                    // handled on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            registrationId = id;
                            if (pushPending) pushGCMId(appContext);
                        }
                    });
                } catch (IOException ex) {
                    Log.e(TAG, "GCM registration failed", ex);
                }
            }
        }).start();
    }

    /** Sends the id now, or as soon as registration finishes. */
    public static void pushGCMId(Context context) {
        // A null id means registration has not finished or has failed; the request is remembered
        // instead of sent.
        if (registrationId == null) {
            pushPending = true;
            return;
        }
        // Clearing the flag before sending stops the registration callback from sending the id a
        // second time.
        pushPending = false;
        new Service.SetPropertyService(context, "endroidGcmId", registrationId).execute(new DefaultFutureCallBack());
    }
}
