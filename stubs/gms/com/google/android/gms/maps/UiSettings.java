// Stand-in for Google Maps (Play services), which Robolectric lacks: only the members the app calls; the map is ready at once.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) { }
}
