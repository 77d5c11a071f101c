// Stand-in for Google Maps (Play services), which Robolectric lacks: only the members the app calls; the map is ready at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target; // null: keep the current centre
    final float zoom;    // < 0: keep the current zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
