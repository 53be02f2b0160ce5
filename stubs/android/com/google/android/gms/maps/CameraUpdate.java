/*
 * Plain stand-in for the Google Maps class of this name: a camera move made by CameraUpdateFactory,
 * applied by the stand-in GoogleMap.moveCamera/animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera after this move, from the camera before it and the map's size in pixels (0 until
     * the map's view is laid out) and display density.
     */
    abstract CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
}
