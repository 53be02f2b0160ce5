/*
 * Plain stand-in for the Google Maps class of this name: a marker image, keeping what it was made
 * from (a drawable resource id, a Bitmap, or the hue of the default marker).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;
    private final Float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, Float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /**
     * The drawable resource id, or 0 when made from a Bitmap or as a default marker.
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * The Bitmap, or null when made from a resource or as a default marker.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The hue of a default marker, or null when made from a resource or a Bitmap.
     */
    public Float getHue() {
        return hue;
    }
}
