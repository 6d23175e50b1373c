/*
 * Map screen that lets the user pick a location and send it into the current chat. onCreate takes
 * the newest last known fix from the enabled providers, places a pin there and shows the
 * reverse-geocoded address. A camera-change listener repeats the address lookup for the camera
 * target, and the my-location button pins the stored coordinates again. The send button takes the
 * camera target, or the stored coordinates if there is none, stops GPS updates, sends a message
 * for the current chat and closes the screen. Each address lookup is skipped, and placeholder text
 * is shown, when the messaging service reports offline.
 */
package com.zalrebex.wizzy.screens.sms;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.v;
import com.a.a.x;
import com.zalrebex.wizzy.NotificationEngine;
import com.zalrebex.wizzy.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapLocationPicker extends ChatSubActivity implements LocationListener {

    private LocationManager myLocationManager;

    private static final String TAG = MapLocationPicker.class.getCanonicalName();

    GoogleMap mMap;

    /**
     * The stored coordinates stay at 0,0 when loadLocation finds no fix, so the pin then starts at
     * latitude 0, longitude 0.
     */
    private float latitude = 0;

    private float longitude = 0;

    private TextView targetlocation;

    private String addres = "";

    private ImageButton sendLocation;

    private RelativeLayout backLayout;

    private ImageButton myLocationButton;

    /**
     * Newest fix seen so far. It is kept between calls so that loadLocation only replaces it with
     * a strictly newer one.
     */
    private Location currentLocation;
    /**
     * Asks every enabled provider for its last known fix and keeps the one with the latest
     * getTime. For example, a GPS fix at time 1000 and a network fix at 2000 give the network fix.
     * If no provider has a newer fix, the previous currentLocation is returned, and this is null
     * when no fix was ever found.
     */
    private Location loadLocation() {
        List<String> providers = myLocationManager.getProviders(true);
        if (providers == null) {
            return null;
        }
        long currentTime = currentLocation == null ? 0 : currentLocation.getTime();
        for (String provider : providers) {
            Location location = myLocationManager.getLastKnownLocation(provider);
            // Because the comparison is <=, a fix with the same timestamp does not replace the one
            // already kept, so the earlier provider wins a tie.
            if (location == null || location.getTime() <= currentTime) {
                continue;
            }
            currentLocation = location;
            currentTime = location.getTime();
        }
        return currentLocation;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_location_picer);
        targetlocation = (TextView) findViewById(R.id.target_location);
        sendLocation = (ImageButton) findViewById(R.id.send_location_button);
        myLocationButton = (ImageButton) findViewById(R.id.my_location_id);
        myLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // A minimum time of 0 ms and a minimum distance of 0 m ask for every GPS fix. The listener
        // is removed again by the send button and by onDestroy.
        myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        backLayout = (RelativeLayout) findViewById(R.id.back_button_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();

            }
        });
        Location location = loadLocation();
        // The map can be null, so all of the marker, camera and listener setup below is guarded by
        // mMap != null.
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        if(location != null) {
            // Coordinates are kept as float, which holds about seven significant digits, so this
            // step trims the precision of the double values.
            latitude = (float) location.getLatitude();
            longitude = (float) location.getLongitude();
        }
        if (mMap != null) {
            LatLng coordinates = new LatLng(latitude, longitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_location));
            mMap.addMarker(markerOptions.position(coordinates));
            // This centres the view on the same coordinates as the pin, at zoom level 15.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15);
            mMap.a(cameraUpdate);
            try {
                // When the messaging service is offline, the detect_address text is shown instead
                // of querying the Geocoder.
                if (!NotificationEngine.getInstance2().getMessagingService().isOnline()) {
                    targetlocation.setText(getText(R.string.detect_address));
                } else {
                    Geocoder gcd = new Geocoder(this, Locale.getDefault());
                    // At most one address is requested, and an empty or null result falls back to
                    // the detect_address text.
                    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        // Only the first address line is used, with a trailing space appended. It
                        // is kept in addres as well as shown.
                        addres = address.getAddressLine(0) + " ";
                        targetlocation.setText(addres);
                    } else
                        targetlocation.setText(getText(R.string.detect_address));
                }
            } catch (IOException e) {
                // If the Geocoder throws, the error is printed and the placeholder text is shown,
                // so the label is never left stale.
                e.printStackTrace();
                targetlocation.setText(getText(R.string.detect_address));
            }
        }
        if (mMap != null) {
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                try {
                    // The target is read from the map's current camera position, not from the
                    // position argument, and both give the point now under the screen centre.
                    double targetLatitude = mMap.getCameraPosition().target.latitude;
                    double targetLongitude = mMap.getCameraPosition().target.longitude;
                    if (!NotificationEngine.getInstance2().getMessagingService().isOnline()) {
                        targetlocation.setText(getText(R.string.detect_address));
                    } else {
                        Geocoder gcd = new Geocoder(MapLocationPicker.this, Locale.getDefault());
                        List<Address> addresses = gcd.getFromLocation(targetLatitude, targetLongitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            Address address = addresses.get(0);
                            addres = address.getAddressLine(0) + " ";
                            targetlocation.setText(addres);
                        } else
                            targetlocation.setText(getText(R.string.detect_address));

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    targetlocation.setText(getText(R.string.detect_address));
                }

            }
        });

        mMap.a(new GoogleMap.b() {

            @Override
            public void a(LatLng point) {
                // This builds a camera update centred on the given point at zoom 15, the same zoom
                // used for the initial view.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point, 15);
                mMap.a(cameraUpdate);
            }
        });
        }
        // Both listeners are fields created with the instance, so they already exist when onCreate
        // assigns them here.
        sendLocation.setOnClickListener(sendLocationListener);
        myLocationButton.setOnClickListener(myLocationButtonListener);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Repeats the initial pin-and-lookup steps with the stored coordinates from onCreate, not a
     * fresh fix. Each press adds one more marker at the same spot.
     */
    private View.OnClickListener myLocationButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mMap != null) {
                LatLng coordinates = new LatLng(latitude, longitude);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_location));
                mMap.addMarker(markerOptions.position(coordinates));
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15);
                mMap.a(cameraUpdate);
                try {
                    if (!NotificationEngine.getInstance2().getMessagingService().isOnline()) {
                        targetlocation.setText(getText(R.string.detect_address));
                    } else {
                        Geocoder gcd = new Geocoder(MapLocationPicker.this, Locale.getDefault());
                        List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                        if (addresses != null && addresses.size() > 0) {
                            Address address = addresses.get(0);
                            addres = address.getAddressLine(0) + " ";
                            targetlocation.setText(addres);
                        } else
                            targetlocation.setText(getText(R.string.detect_address));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    targetlocation.setText(getText(R.string.detect_address));
                }


            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the GPS updates registered in onCreate, in case the user left without sending.
        myLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private View.OnClickListener sendLocationListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The click listener is removed first, so further taps during closing cannot create a
            // second message.
            sendLocation.setOnClickListener(null);
            double latitudeNewMap = 0;
            double longitudeNewMap =0;

            // Falls back to the last known location when the map has no camera target yet
            if(mMap == null || mMap.getCameraPosition().target.latitude == 0) {
                // A camera target exactly on the equator (latitude 0) also takes this branch and
                // uses the stored coordinates.
                latitudeNewMap = latitude;
                longitudeNewMap = longitude;
            } else {
                latitudeNewMap = mMap.getCameraPosition().target.latitude;
                longitudeNewMap = mMap.getCameraPosition().target.longitude;
            }
            // GPS updates are stopped before sending, because the screen finishes right after.
            myLocationManager.removeUpdates(MapLocationPicker.this);

            // The location is sent as "latitude*longitude"
            com.zalrebex.zangi.core.model.sms.ZangiMessage message = NotificationEngine.getInstance2().getConfigService().createMessageForCurrentChat(latitudeNewMap + "*" + longitudeNewMap, false, "");
            // For example, 40.5 and -3.25 give the text "40.5*-3.25". If no message can be created
            // for the current chat, nothing is sent, but the screen still closes.
            if (message != null) {
                NotificationEngine.getInstance2().getConfigService().sendMessage(message);
            }
            finish();
            v.a("Send location", x.Info);
        }
    };

    /**
     * Fixes delivered by the GPS request are ignored here, so the stored coordinates come only
     * from loadLocation in onCreate.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
