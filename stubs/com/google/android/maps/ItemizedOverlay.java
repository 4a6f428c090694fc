// Stand-in for the Google Maps add-on for Android, which no registry serves: an overlay of marked items.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Centres the drawable's bounds on the point it is drawn at.
     */
    protected static Drawable boundCenter(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads the items again through createItem after they change.
     */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) items.add(createItem(i));
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing here, whereas the add-on draws each marker's shadow in it.
        if (shadow) return;
        Projection projection = mapView.getProjection();
        Point point = new Point();
        for (Item item : items) {
            Drawable marker = item.getMarker(0);
            if (marker == null) marker = defaultMarker;
            projection.toPixels(item.getPoint(), point);
            Rect bounds = marker.copyBounds();
            marker.setBounds(bounds.left + point.x, bounds.top + point.y, bounds.right + point.x, bounds.bottom + point.y);
            marker.draw(canvas);
            marker.setBounds(bounds);
        }
    }
}
