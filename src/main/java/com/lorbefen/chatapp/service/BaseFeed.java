package com.lorbefen.chatapp.service;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Response;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.preferences.Preferences;
import com.lorbefen.chatapp.utils.LocationUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A paged list: POST SERVER_DOMAIN/api/<action> with page (from 1), pageSize and the feed's own
 * parameters. getFeed fetches the current page and moves to the next one after a success.
 */
public abstract class BaseFeed {

    private final Context context;
    private final String action;
    private final int pageSize;
    private int currentPage = 1;
    /**
     * Raised by cancel(). A callback whose captured value no longer matches belongs to a dropped
     * request and is ignored.
     */
    private int generation;
    private Future<Response<String>> pending;

    protected BaseFeed(Context context, String action, int pageSize) {
        this.context = context;
        this.action = action;
        this.pageSize = pageSize;
    }

    /** The feed's own parameters, read at each request. */
    protected abstract void putParams(Map<String, Object> params);

    /**
     * Only the page is reset. A request still in flight sets the page again when it succeeds,
     * unless cancel() ran first.
     */
    public void reset() {
        currentPage = 1;
    }

    public void getFeed(final CustomFutureCallBack callBack) {
        // Both values are captured at call time. A late answer after cancel() is then recognised,
        // and the page advances from the page actually requested even if setCurrentPage ran
        // meanwhile.
        final int requestGeneration = generation;
        final int page = currentPage;
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("page", page);
        params.put("pageSize", pageSize);
        putParams(params);
        pending = Service.post(context, action, params, null, new CustomFutureCallBack() {
            @Override
            public void onSuccess(String result) {
                if (requestGeneration != generation) return;
                // The page advances only on success. It sits in finally, so it still advances when
                // the caller's onSuccess throws. Example: an answer for page 3 sets currentPage to
                // 4.
                try {
                    callBack.onSuccess(result);
                } finally {
                    currentPage = page + 1;
                }
            }

            @Override
            public void onFail(String message) {
                if (requestGeneration == generation) callBack.onFail(message);
            }

            @Override
            public void onPostExecute() {
                if (requestGeneration == generation) callBack.onPostExecute();
            }
        });
    }

    /** Drops the request in flight: its answer reaches no callback. */
    public void cancel() {
        generation++;
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    protected Context getContext() {
        return context;
    }

    /** latitude and longitude of the manual location if set, else of the last known one (if any). */
    protected void putLocation(Map<String, Object> params) {
        LatLng latLng = LocationUtils.getBruteLocation(context);
        if (latLng == null) {
            latLng = LocationUtils.getLastKnownLatLng();
        }
        // A position of exactly 0,0 counts as no location, and neither coordinate is sent.
        if (latLng != null && (latLng.latitude != 0 || latLng.longitude != 0)) {
            params.put("latitude", latLng.latitude);
            params.put("longitude", latLng.longitude);
        }
    }

    /** Each filter as a parameter named by its key, with the stored value. */
    protected static void putFilters(Map<String, Object> params, Preferences preferences, String... keys) {
        // Without preferences no filter parameter is sent at all.
        if (preferences == null) return;
        for (String key : keys) {
            // A null stored value is dropped by Service.post, so that filter is simply absent from
            // the request.
            params.put(key, preferences.getPreference(key));
        }
    }
}
