// Stand-in for Google Play services Maps' GoogleMap, with the obfuscated names the app calls: a(CameraUpdate) moves
// the camera, a(GoogleMap.b) sets the map-click listener (b.a(LatLng)). It keeps the camera and the markers and
// tells its view (SupportMapFragment) when they change; no tiles are drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Map-click listener. */
    public interface b {
        void a(LatLng point);
    }

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private OnCameraChangeListener cameraChangeListener;
    private b mapClickListener;
    private final Runnable onChange;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        onChange.run();
    }

    public void a(CameraUpdate update) {
        cameraPosition = update.position;
        onChange.run();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void a(b listener) {
        mapClickListener = listener;
    }

    List<MarkerOptions> getMarkers() {
        return markers;
    }

    /** A tap on the map: the point under the finger is handed to the click listener. */
    void click(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.a(point);
        }
    }
}
