// Stand-in for the Google Maps add-on for Android, which no registry serves: a view that keeps its
// centre, zoom level, satellite mode and overlays, and draws the overlays; it shows no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean satellite = false;

    /**
     * Accepts any context, whereas the add-on's MapView throws unless it is created inside a
     * MapActivity.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.DKGRAY : Color.LTGRAY);
        // Runs only the non-shadow pass, whereas the add-on first calls each overlay's draw with
        // shadow true.
        for (Overlay overlay : overlays) overlay.draw(canvas, this, false);
    }

    /**
     * The stand-in has no zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return new Projection(center, zoomLevel, getWidth(), getHeight());
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    int setZoom(int level) {
        zoomLevel = Math.max(1, Math.min(21, level));
        invalidate();
        return zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    /**
     * Visible span in microdegrees.
     */
    public int getLatitudeSpan() {
        return (int) (getHeight() / getProjection().pixelsPerDegree() * 1E6);
    }

    public int getLongitudeSpan() {
        return (int) (getWidth() / getProjection().pixelsPerDegree() * 1E6);
    }

    /**
     * There are no tiles to load.
     */
    public void preLoad() {
    }
}
