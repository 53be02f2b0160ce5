/*
 * Plain stand-in for the Google Maps class of this name: a line on the stand-in map, keeping its
 * points and colour. GoogleMap.addPolyline makes it; remove() takes it off the map's list.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> polylinesOnMap;
    private List<LatLng> points;
    private final int color;

    /**
     * Made by GoogleMap.addPolyline: polylinesOnMap is the map's list of lines, which already holds
     * or will hold this one.
     */
    public Polyline(PolylineOptions options, List<Polyline> polylinesOnMap) {
        this.polylinesOnMap = polylinesOnMap;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
    }

    /**
     * A copy of the points: changing it changes the line only when handed back to setPoints.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        polylinesOnMap.remove(this);
    }
}
