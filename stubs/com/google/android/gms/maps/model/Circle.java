// Stands in for Google Maps' Circle: a circle of a radius in meters on the map; changing it redraws the map.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Circle {
    private final View map;
    private final LatLng center;
    private final int strokeColor;
    private final int fillColor;
    private float strokeWidth = 10f;
    /**
     * Stays 0 until setRadius; the SDK's Circle starts at the radius its CircleOptions set.
     */
    private double radius;

    public Circle(CircleOptions options, View map) {
        this.map = map;
        this.center = options.getCenter();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        map.invalidate();
    }

    public void setRadius(double radius) {
        this.radius = radius;
        map.invalidate();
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

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public double getRadius() {
        return radius;
    }
}
