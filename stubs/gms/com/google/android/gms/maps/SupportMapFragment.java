// Stand-in for Google Maps (Play services), which Robolectric lacks: only the members the app calls; the map is ready at once.
// Its view is a plain panel that shows the centre and the markers as text; a long press there picks the centre.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    // like the real one, answers after the caller's current work on the main thread (here at once, with no tiles to load)
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(200, 225, 200));
        view.setTextColor(Color.BLACK);
        view.setText("Map");
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (map.longClickListener != null) map.longClickListener.onMapLongClick(map.target);
                StringBuilder text = new StringBuilder("Map centre " + map.target.latitude + ", " + map.target.longitude);
                for (Marker m : map.markers) text.append("\n").append(m.getTitle());
                view.setText(text);
                return true;
            }
        });
        return view;
    }
}
