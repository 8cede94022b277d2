// Stand-in for Google Maps' LatLng (com.google.android.gms.maps.model.LatLng): the maps AARs
// served are built on androidx, not the support library this app uses. Only the point itself.
package com.google.android.gms.maps.model;

/** A point on the earth, in degrees. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept as given; the library clamps latitude to ±90 and wraps longitude into [-180, 180).
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
