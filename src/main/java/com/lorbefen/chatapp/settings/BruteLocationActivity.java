/*
 * A map screen where the user places a single marker to set a manual location and then saves it.
 * On open, the saved location is read back from LocationUtils and shown as the starting marker;
 * otherwise welcome messages are shown. The check button sends latitude, then longitude, to the
 * server as two chained requests. Only after both succeed are the coordinates and an enabled flag
 * saved to local preferences and the activity finished with RESULT_OK.
 */
package com.lorbefen.chatapp.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorbefen.chatapp.base.BaseMapActivity;
import com.lorbefen.chatapp.base.CustomFutureCallBack;
import com.lorbefen.chatapp.preferences.SettingsPreferences;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.utils.LocationUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.guiang.chatapp.indonesia.R;

public class BruteLocationActivity extends BaseMapActivity {

    /**
     * The only marker on the map; it is null until a stored location exists or the user taps the
     * map.
     */
    private Marker bruteLocationMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(String.format("%s Set Location", getString(R.string.icon_earth)));
        setActionBarLeft1(getString(R.string.icon_back));
        setActionBarRight2(getString(R.string.icon_check));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);

        LatLng bruteLocation = LocationUtils.getBruteLocation(getApplicationContext());

        // No stored location means this is a first visit, so a series of help messages starts at
        // index 0 instead of placing a marker.
        if (bruteLocation == null) {
            final String[] messages = {
                "Hi, welcome to World ChatApp's edit location.",
                "Tap anywhere on the map to set your location in ChatApp and tap '" + getString(R.string.icon_check) +"' on the upper right."
            };

            showSeriesMessages(String.format("%s Welcome to World ChatApp!", getString(R.string.icon_earth)),
                messages, 0);
        } else {
            bruteLocationMarker = getMap().addMarker(new MarkerOptions().position(bruteLocation));
            getMap().animateCamera(CameraUpdateFactory.newLatLng(bruteLocation));
        }

        getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The first tap creates the marker and later taps move it, so there is never more
                // than one marker.
                if (bruteLocationMarker == null) {
                    bruteLocationMarker = getMap().addMarker(new MarkerOptions().position(latLng));
                } else {
                    bruteLocationMarker.setPosition(latLng);
                }

                getMap().animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; this switch then handles back and confirm.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.actionBtnLeft1:
                onBackPressed();
                break;
            case R.id.actionBtnRight2:
                // Saving needs a marker, because both coordinates are read from its position.
                if (bruteLocationMarker != null) {
                    saveBruteLocationAndFinish();
                } else {
                    Toast.makeText(getApplicationContext(), "Must set a location.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Longitude is sent only from inside the latitude success callback, so the server receives the
     * two values in order. If latitude fails, longitude is never sent. If longitude fails, nothing
     * here reverts the latitude already stored, and local preferences stay unchanged.
     */
    private void saveBruteLocationAndFinish() {
        showProgressOverlay("Updating location...");

        // Coordinates are sent as Double.toString text, for example 1.5 is sent as "1.5".
        final Service.SetPropertyService setLatitudeService = new Service.SetPropertyService(this, "latitude", Double.toString(this.bruteLocationMarker.getPosition().latitude));
        final Service.SetPropertyService setLongitudeService = new Service.SetPropertyService(this, "longitude", Double.toString(this.bruteLocationMarker.getPosition().longitude));

        setLatitudeService.execute(
            new CustomFutureCallBack() {
                @Override
                public void onSuccess(String result) {
                    setLongitudeService.execute(
                        new CustomFutureCallBack() {
                            @Override
                            public void onSuccess(String result) {
                                // Preferences are written only after both server calls succeed.
                                // The enable flag is set along with the coordinates, so the manual
                                // location takes effect.
                                SettingsPreferences settingsPreferences = new SettingsPreferences(getApplicationContext());
                                settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_BRUTE_LATITUDE, Double.toString(bruteLocationMarker.getPosition().latitude));
                                settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_BRUTE_LONGITUDE, Double.toString(bruteLocationMarker.getPosition().longitude));
                                settingsPreferences.setPreference(SettingsPreferences.SETTINGS_KEY_ENABLE_BRUTE_LOCATION, "true");
                                settingsPreferences.save();

                                Toast.makeText(getApplicationContext(), "Location updated.", Toast.LENGTH_SHORT).show();
                                setResult(Activity.RESULT_OK);
                                // The overlay is not hidden on success because the activity is
                                // finishing; the failure paths hide it themselves.
                                finish(true);
                            }

                            @Override
                            public void onFail(String message) {
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                hideProgressOverlay();
                            }

                            @Override
                            public void onPostExecute() {
                            }
                        }
                    );
                }

                @Override
                public void onFail(String message) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    hideProgressOverlay();
                }

                @Override
                public void onPostExecute() {
                }
            }
        );
    }
}
