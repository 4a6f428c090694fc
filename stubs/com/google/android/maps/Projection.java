// Stand-in for the Google Maps add-on for Android, which no registry serves: a flat mapping of
// degrees to pixels around the map's centre, 256 pixels for the world at zoom 0, doubling each level.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Maps degrees to pixels linearly around the centre, where the add-on uses Mercator, so
 * north-south distances come out differently.
 */
public final class Projection {
    private static final double EQUATOR_METERS = 40075016.686;
    private final GeoPoint center;
    private final double worldPixels;
    private final int width;
    private final int height;

    Projection(GeoPoint center, int zoomLevel, int width, int height) {
        this.center = center;
        this.worldPixels = 256.0 * Math.pow(2, zoomLevel);
        this.width = width;
        this.height = height;
    }

    double pixelsPerDegree() {
        return worldPixels / 360.0;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        out.x = width / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pixelsPerDegree());
        out.y = height / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pixelsPerDegree());
        return out;
    }

    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldPixels / EQUATOR_METERS);
    }
}
