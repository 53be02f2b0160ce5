/*
 * Plain stand-in for the Google Maps interface of this name: told when the map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
