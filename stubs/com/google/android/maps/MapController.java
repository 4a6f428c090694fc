// Stand-in for the Google Maps add-on for Android, which no registry serves: moves and zooms its MapView.
package com.google.android.maps;

public final class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /**
     * Moves at once; a null point, as before any fix, leaves the map where it is.
     */
    public void animateTo(GeoPoint point) {
        if (point != null) mapView.setCenter(point);
    }
}
