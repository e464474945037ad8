// Stand-in for Google Maps' Polyline: a line on a map; changes redraw the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final Marker.Removable owner;
    private final Runnable onChange;
    private List<LatLng> points;
    /**
     * Width, colour and clickability are fixed at creation here; Google Maps' Polyline also has
     * setters for them.
     */
    private final float width;
    private final int color;
    private final boolean clickable;

    public Polyline(PolylineOptions options, Marker.Removable owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.clickable = options.isClickable();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        onChange.run();
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void remove() {
        owner.remove(this);
    }
}
