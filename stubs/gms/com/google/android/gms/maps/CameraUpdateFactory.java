// Stand-in for Google Maps (Play services), which Robolectric lacks: only the members the app calls; the map is ready at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(latLng, -1); }
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom); }
    public static CameraUpdate zoomTo(float zoom) { return new CameraUpdate(null, zoom); }
}
