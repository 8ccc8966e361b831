/*
 * Follows the device location and keeps the newest fix in a static field, in local preferences
 * and, when allowed, on the server. startLocationUpdates drops any earlier listener and registers
 * a new one with each enabled GPS or network provider. It also replays each provider's cached fix
 * at once. Every fix, live or cached, goes through onFix. While getBruteLocation returns a manual
 * location, fixes are still stored locally but not sent. stopLocationUpdates unregisters the
 * listener.
 */
package com.lorbefen.chatapp.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.DefaultFutureCallBack;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Service;

/**
 * Tracks the device location. getLastKnownLatLng() is null while no location service is available
 * and 0,0 until the first fix.
 */
public class LocationUtils {
    private static final String TAG = "LocationUtils";
    /**
     * Passed to each provider as the minimum time and distance between updates: 60 s and 100 m.
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 100;

    private static LatLng lastKnownLatLng;
    /**
     * The single registered listener, or null when none is registered; it is kept so a later call
     * can remove it.
     */
    private static LocationListener listener;

    public static void startLocationUpdates(Context context) {
        final Context appContext = context.getApplicationContext();
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        // Removing the old listener first stops repeated starts from stacking listeners on the
        // manager.
        if (listener != null) lm.removeUpdates(listener);
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onFix(appContext, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        boolean started = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!lm.isProviderEnabled(provider)) continue;
                // Updates arrive on the main looper, whatever thread called this method.
                lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
                started = true;
                // Set only while still null, so restarting does not wipe an earlier fix.
                if (lastKnownLatLng == null) lastKnownLatLng = new LatLng(0, 0);
                Location last = lm.getLastKnownLocation(provider);
                // GPS is tried first, so when both providers hold a cached fix the network one is
                // applied last and is the one lastKnownLatLng ends up with.
                if (last != null) onFix(appContext, last);
            } catch (SecurityException | IllegalArgumentException ex) {
                // A SecurityException comes from missing location permission and an
                // IllegalArgumentException from a provider the manager doesn't know. Either is
                // logged and the next provider is tried.
                Log.w(TAG, "provider " + provider + " unavailable", ex);
            }
        }
        // If no provider accepted the listener, it is dropped and lastKnownLatLng keeps whatever
        // it held.
        if (!started) listener = null;
    }

    public static void stopLocationUpdates(Context context) {
        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // With no listener registered, the manager is left alone.
        if (lm != null && listener != null) lm.removeUpdates(listener);
        listener = null;
    }

    private static void onFix(Context context, Location location) {
        setLastKnownLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        // The device's own position is stored every time, even while a manual location is on.
        SettingsPreferences preferences = new SettingsPreferences(context);
        preferences.setPreference(SettingsPreferences.SETTINGS_KEY_TRUE_LATITUDE, Double.toString(location.getLatitude()));
        preferences.setPreference(SettingsPreferences.SETTINGS_KEY_TRUE_LONGITUDE, Double.toString(location.getLongitude()));
        preferences.save();
        // Sending needs a login token, and an enabled manual location blocks it so the server
        // keeps the manual one. The two coordinates go out as separate requests.
        if (ChatApp.getApp().getToken() != null && getBruteLocation(context) == null) {
            new Service.SetPropertyService(context, "latitude", Double.toString(location.getLatitude())).execute(new DefaultFutureCallBack());
            new Service.SetPropertyService(context, "longitude", Double.toString(location.getLongitude())).execute(new DefaultFutureCallBack());
        }
    }

    public static LatLng getLastKnownLatLng() {
        return lastKnownLatLng;
    }

    public static void setLastKnownLatLng(LatLng latLng) {
        lastKnownLatLng = latLng;
    }

    /** The manual location set in BruteLocationActivity, or null when it is not enabled. */
    public static LatLng getBruteLocation(Context context) {
        SettingsPreferences preferences = new SettingsPreferences(context);
        // parseBoolean is false for null and for anything other than "true" in any letter case, so
        // a missing setting means off.
        if (!Boolean.parseBoolean(preferences.getPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION))) {
            return null;
        }
        String lat = preferences.getPreference(SettingsPreferences.SETTINGS_KEY_BRUTE_LATITUDE);
        String lng = preferences.getPreference(SettingsPreferences.SETTINGS_KEY_BRUTE_LONGITUDE);
        if (lat == null || lng == null) return null;
        // Double.parseDouble throws NumberFormatException if a stored coordinate is not a number.
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }
}
