// Stands in for Google Maps' CircleOptions: what a circle added to the map starts with.
package com.google.android.gms.maps.model;

import android.graphics.Color;

/**
 * Unlike the SDK's CircleOptions, radius and stroke width cannot be set.
 */
public final class CircleOptions {
    private LatLng center;
    private int strokeColor = Color.BLACK;
    private int fillColor = Color.TRANSPARENT;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
