// Stands in for Google Maps' BitmapDescriptor: a marker icon, here the hue of a default pin.
package com.google.android.gms.maps.model;

/**
 * Holds only a hue, which Google Maps' BitmapDescriptor does not expose.
 */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
