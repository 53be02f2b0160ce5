/*
 * Plain stand-in for the Google Maps class of this name: a marker on the stand-in map, keeping its
 * position, title, icon and rotation (anchors and flatness are taken and not kept, as nothing reads
 * them back). GoogleMap.addMarker makes it; remove() takes it off the map's list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final List<Marker> markersOnMap;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float rotation;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker: markersOnMap is the map's list of markers, which already holds
     * or will hold this one.
     */
    public Marker(String id, MarkerOptions options, List<Marker> markersOnMap) {
        this.id = id;
        this.markersOnMap = markersOnMap;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.rotation = options.rotation;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAnchor(float u, float v) {
    }

    public void setInfoWindowAnchor(float u, float v) {
    }

    public void setFlat(boolean flat) {
    }

    /**
     * Only one info window is open at a time: opening this one closes the others on the map.
     */
    public void showInfoWindow() {
        for (Marker marker : markersOnMap) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = markersOnMap.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        markersOnMap.remove(this);
        infoWindowShown = false;
    }

    @Override
    public String toString() {
        return "Marker{id=" + id + ", title=" + title + ", position=" + position + "}";
    }
}
