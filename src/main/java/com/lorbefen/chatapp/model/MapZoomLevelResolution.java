package com.lorbefen.chatapp.model;

/** Ground resolution of the map (Web Mercator, 256-pixel tiles, at the equator). */
public class MapZoomLevelResolution {

    private static final double RESOLUTION_AT_ZOOM_0 = 156543.03392; // metres per pixel

    /** Metres per pixel at a zoom level; halves with each level. */
    public static double getMapZoomLevelResolution(int zoom) {
        // Zoom 1 gives 78271.51696 m per pixel; zoom 10 about 152.87.
        return RESOLUTION_AT_ZOOM_0 / Math.pow(2, zoom);
    }
}
