/*
 * Plain stand-in for the Google Maps class of this name: a marker image, keeping what it was made
 * from (a drawable resource id or a Bitmap; a default marker keeps neither).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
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
}
