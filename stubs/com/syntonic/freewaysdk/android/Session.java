// Stands in for the Freeway SDK's Session (sponsored data): initializes at once and keeps the session state locally.
package com.syntonic.freewaysdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class Session {
    private static boolean initialized;
    private static Status status = Status.NOT_SPONSORED;
    private static final Map<String, String> config = new HashMap<String, String>();

    private Session() {
    }

    /** Answers through the delegate on the main thread: beforeInitialization, then afterInitialization(NONE). */
    public static ErrorCode initialize(String developerKey, Object options, final Delegate delegate, Context context) {
        final FutureTask<ErrorCode> task = new FutureTask<ErrorCode>(new Callable<ErrorCode>() {
            @Override
            public ErrorCode call() {
                initialized = true;
                return ErrorCode.NONE;
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.beforeInitialization(task);
                task.run();
                delegate.afterInitialization(ErrorCode.NONE);
            }
        });
        return ErrorCode.NONE;
    }

    public static void setConfigParam(ArrayList<BasicNameValuePair> params) {
        for (BasicNameValuePair p : params) config.put(p.getName(), p.getValue());
    }

    public static ErrorCode startSponsoredSession() {
        if (!initialized) return ErrorCode.NOT_INITIALIZED;
        status = Status.SPONSORED;
        return ErrorCode.NONE;
    }

    public static Status getStatus() {
        return status;
    }
}
