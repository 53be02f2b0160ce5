/*
 * Plain stand-in for the Google Maps class of this name: the camera moves the app asks for, kept
 * as CameraUpdates for the stand-in GoogleMap. Zoom stays within 2 to 21.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(cameraPosition.target, clampZoom(cameraPosition.zoom),
                        cameraPosition.tilt, cameraPosition.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(latLng, clampZoom(zoom), current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(current.target, clampZoom(zoom), current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres the bounds, facing north and untilted, at the largest zoom that fits them in the map
     * less padding on each side (256 dp is the whole world's width at zoom 0). Before the map's view
     * is laid out the zoom stays as it was.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                float zoom = current.zoom;
                if (widthPx > 0 && heightPx > 0) {
                    double widthDp = Math.max(1, widthPx - 2 * padding) / density;
                    double heightDp = Math.max(1, heightPx - 2 * padding) / density;
                    double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
                    double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
                    double zoomX = lngFraction > 0 ? log2(widthDp / 256.0 / lngFraction) : MAX_ZOOM;
                    double zoomY = latFraction > 0 ? log2(heightDp / 256.0 / latFraction) : MAX_ZOOM;
                    zoom = clampZoom((float) Math.min(zoomX, zoomY));
                }
                return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
            }
        };
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
