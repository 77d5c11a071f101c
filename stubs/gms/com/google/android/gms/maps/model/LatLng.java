// Stand-in for Google Maps (Play services), which Robolectric lacks: only the members the app calls; the map is ready at once.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
