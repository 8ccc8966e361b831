// Stands in for Google Maps' Marker: a pin on the map; moving it redraws the map.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
    private final View map;
    private LatLng position;
    private final BitmapDescriptor icon;
    private final String snippet;

    /**
     * Ignores options.isDraggable(); the SDK's Marker can be dragged when draggable is set.
     */
    public Marker(MarkerOptions options, View map) {
        this.map = map;
        this.position = options.getPosition();
        this.icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
