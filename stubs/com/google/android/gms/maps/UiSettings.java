// Stands in for Google Maps' UiSettings: which map controls are offered.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled = true;
    // The stand-in map never rotates; the setting is only kept.
    boolean rotateGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
