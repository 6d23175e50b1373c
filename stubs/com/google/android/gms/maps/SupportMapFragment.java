// Stand-in for Google Play services Maps' SupportMapFragment: a plain Fragment whose view is a text panel showing the
// camera target and the markers of its GoogleMap (no tiles). A tap on it clicks the map at the camera target.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class SupportMapFragment extends Fragment {

    private TextView view;
    private final GoogleMap map = new GoogleMap(new Runnable() {
        @Override
        public void run() {
            showState();
        }
    });

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setPadding(24, 24, 24, 24);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.click(map.getCameraPosition().target);
            }
        });
        showState();
        return view;
    }

    private void showState() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Map at ").append(map.getCameraPosition().target)
                .append(", zoom ").append(map.getCameraPosition().zoom);
        for (MarkerOptions marker : map.getMarkers()) {
            LatLng p = marker.getPosition();
            text.append("\nMarker ").append(p);
            if (marker.getTitle() != null) {
                text.append(" ").append(marker.getTitle());
            }
        }
        view.setText(text);
    }
}
