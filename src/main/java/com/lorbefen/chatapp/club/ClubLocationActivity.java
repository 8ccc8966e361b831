/*
 * Runs the club-location step of a multi-screen club setup, where the user taps a map to place the
 * club. The club travels between steps as JSON in the "club" extra. onCreate decodes it and asks
 * for the map. onMapReady then restores a saved location or centres on the device's position, and
 * wires taps to a single green marker. prev() and next() copy the marker's coordinates into the
 * club, re-encode it and open the neighbouring step. Only next() requires a marker.
 */
package com.lorbefen.chatapp.club;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.lorbefen.chatapp.base.BaseActivity;
import com.lorbefen.chatapp.base.BaseMaterialDialogBuilder;
import com.lorbefen.chatapp.model.Club;
import com.lorbefen.chatapp.model.MapZoomLevelResolution;
import com.lorbefen.chatapp.utils.LocationUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.guiang.chatapp.indonesia.R;

public class ClubLocationActivity extends BaseActivity implements OnMapReadyCallback {

    private Club club;
    private MapFragment fragmentMap;
    private GoogleMap map;
    /**
     * The only location marker on the map. It stays null until the user taps or the club arrives
     * with saved coordinates, and next() will not continue while it is null.
     */
    private Marker clubLocationMarker;
    /**
     * Set only when a coarse device location was found. The camera listener resizes it only when
     * it is non-null.
     */
    private Circle circleLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_location);
        setTitle("Club Location");

        // Each step decodes the club and re-encodes it for the next screen, so edits made in
        // earlier steps are carried along in this one string.
        String clubJsonStr = getIntent().getStringExtra("club");
        club = new Gson().fromJson(clubJsonStr, Club.class);

        fragmentMap = (MapFragment) getFragmentManager().findFragmentById(R.id.fragmentMap);
        // onMapReady is called later, so the map and the marker are still null when the buttons
        // first become usable.
        fragmentMap.getMapAsync(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrev:
                prev();
                break;
            case R.id.btnCancel:
                onBackPressed();
                break;
            case R.id.btnNext:
                next();
                break;
        }
    }

    private void prev() {
        // With no marker, for example before the map is ready, the club keeps whatever coordinates
        // it came with when going back.
        if (clubLocationMarker != null) {
            club.setLatitude(clubLocationMarker.getPosition().latitude);
            club.setLongitude(clubLocationMarker.getPosition().longitude);
        }

        Intent i = new Intent(this, ClubDescriptionActivity.class);
        i.putExtra("club", new Gson().toJson(club));
        startActivity(i, false);
        // finish() closes this step. From here the club's state exists only in the extra passed to
        // the next screen.
        finish();
    }

    private void next() {
        // A null marker means the user has not tapped and no saved coordinates were restored.
        if (clubLocationMarker == null) {
            new BaseMaterialDialogBuilder(this)
                    .title("Warning!")
                    .positiveText("Ok")
                    .content("Please selet club location.")
                    .build()
                    .show();
        } else {
            club.setLatitude(clubLocationMarker.getPosition().latitude);
            club.setLongitude(clubLocationMarker.getPosition().longitude);

            Intent i = new Intent(this, ClubProfilePicActivity.class);
            i.putExtra("club", new Gson().toJson(club));
            startActivity(i, true);
            finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        this.map.getUiSettings().setRotateGesturesEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        this.map.setMyLocationEnabled(true);

        // The first tap creates the marker and later taps only move it, so there is never more
        // than one marker.
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (clubLocationMarker == null) {
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                    MarkerOptions markerOption = new MarkerOptions();
                    markerOption.position(latLng);
                    markerOption.icon(bitmapDescriptor);
                    clubLocationMarker = ClubLocationActivity.this.map.addMarker(markerOption);
                } else {
                    clubLocationMarker.setPosition(latLng);
                }

                ClubLocationActivity.this.map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        });

        ClubLocationActivity.this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (circleLocation != null) {
                    // The zoom is rounded to the nearest level by adding 0.5 and truncating: 14.6
                    // gives 15 and 14.4 gives 14. The radius is the value looked up for that level
                    // divided by 20.
                    double mapZoomResolution = MapZoomLevelResolution.getMapZoomLevelResolution((int) (cameraPosition.zoom + 0.5));
                    circleLocation.setRadius(mapZoomResolution / 20);
                }
            }
        });

        LatLng currentLatLng = null;
        // The coarse location is preferred, and only it gets the circle. The last known position
        // is the fallback and only centres the camera.
        LatLng bruteLocation = LocationUtils.getBruteLocation(this);
        if (bruteLocation != null) {
            currentLatLng = bruteLocation;
            circleLocation = this.map.addCircle(new CircleOptions()
                    .center(bruteLocation)
                    .strokeColor(Color.RED)
                    .fillColor(Color.BLUE));
            circleLocation.setStrokeWidth(3);
            // Uses the same formula as the camera listener, so the circle is sized correctly
            // before the first camera change.
            double mapZoomResolution = MapZoomLevelResolution.getMapZoomLevelResolution((int) (this.map.getCameraPosition().zoom + 0.5));
            circleLocation.setRadius(mapZoomResolution / 20);
        } else {
            LatLng latLng = LocationUtils.getLastKnownLatLng();
            if (latLng != null) {
                currentLatLng = latLng;
            }
        }

        // Coordinates of exactly (0, 0) are treated as "no location saved yet", so a club placed
        // at that point would not be restored.
        if (club.getLatitude() == 0 && club.getLongitude() == 0) {
            if (currentLatLng != null) {
                // Moves to the device position but keeps the current zoom level.
                ClubLocationActivity.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, ClubLocationActivity.this.map.getCameraPosition().zoom));
            }
        } else {
            LatLng latLng = new LatLng(club.getLatitude(), club.getLongitude());

            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(latLng);
            markerOption.icon(bitmapDescriptor);
            // Restoring the marker lets next() succeed without a new tap.
            clubLocationMarker = ClubLocationActivity.this.map.addMarker(markerOption);

            ClubLocationActivity.this.map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }

        String[] messages = new String[]{
                "Move the location of your club to a major intersection around your city.",
                "We suggest you do not place the club exactly where you live.",
                "Tap on location for your club location. You should see a green pin appear where the location of your club will be centered."
        };
        // Shows the three tips in order, starting from index 0.
        showSeriesMessages(String.format("%s Welcome to club location!", getString(R.string.icon_earth)), messages, 0);
    }
}
