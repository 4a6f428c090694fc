/*
 * Keeps map markers in a list that the ItemizedOverlay base reads through createItem and size.
 * Each change calls populate so the base rebuilds its items from the list.
 */
package com.example.myandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The base-station and lookup markers on the map, each drawn centred on its point.
 */
final class MarkerOverlay extends ItemizedOverlay<OverlayItem> {
    private final List<OverlayItem> items = new ArrayList<>();

    MarkerOverlay(Drawable defaultMarker, Context context) {
        // boundCenter sets the drawable's bounds so that its centre sits on the item's point.
        // Markers passed to addItem get the same treatment.
        super(boundCenter(defaultMarker));
    }

    void addItem(OverlayItem item, Drawable marker) {
        item.setMarker(boundCenter(marker));
        items.add(item);
        // populate must follow every list change, or the base goes on drawing its old set of
        // items.
        populate();
    }

    void removeItem(OverlayItem item) {
        items.remove(item);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }
}
