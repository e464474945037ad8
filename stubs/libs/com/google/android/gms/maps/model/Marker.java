// Stand-in for Google Maps' Marker: a marker on a map; changes redraw the map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final Runnable onChange;
    private final Removable owner;
    private LatLng position;
    private String title;
    private final boolean draggable;

    /**
     * What a map gives its markers and polylines so they can leave it.
     */
    public interface Removable {
        void remove(Object shape);
    }

    public Marker(MarkerOptions options, Removable owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        onChange.run();
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        owner.remove(this);
    }
}
