// Stand-in for the Google Maps add-on for Android, which no registry serves: a titled point with a marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Keeps the point, title and marker; unlike the add-on, it drops the snippet.
 */
public class OverlayItem {
    private final GeoPoint point;
    private final String title;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    /**
     * The marker set for this item, or null to use the overlay's default; the state is not used.
     */
    public Drawable getMarker(int stateBitset) {
        return marker;
    }
}
