/*
 * Draws a filled circle at a fixed map point and converts the stored radius from meters to pixels
 * each time it draws.
 */
package com.example.myandroid;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * A translucent circle of the lookup's error radius, in meters, around its position.
 */
final class SectorOverlay extends Overlay {
    private final GeoPoint center;
    private final int radiusMeters;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SectorOverlay(double latitude, double longitude, int radiusMeters) {
        // GeoPoint takes whole microdegrees, so a latitude of 45.523101 is rounded to 45523101.
        center = new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
        this.radiusMeters = radiusMeters;
        paint.setColor(0x401565C0); // the lookup marker's blue, a quarter opaque
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The base calls draw once for the shadow pass and once for the main pass. Skipping the
        // shadow pass paints the circle only once per frame.
        if (shadow) return;
        Projection projection = mapView.getProjection();
        Point point = projection.toPixels(center, null);
        // The radius is converted on every draw, so it follows the current zoom. The conversion
        // uses the scale at the equator.
        canvas.drawCircle(point.x, point.y, projection.metersToEquatorPixels(radiusMeters), paint);
    }
}
