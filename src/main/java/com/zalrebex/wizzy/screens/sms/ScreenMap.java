/*
 * Shows a map marker at coordinates passed as the float extras "latitude" and "longitude",
 * labelled with the first address line that reverse geocoding returns. All the work runs in
 * onResume, so it is repeated each time the screen comes back to the foreground.
 */
package com.zalrebex.wizzy.screens.sms;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import com.zalrebex.wizzy.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ScreenMap extends ChatSubActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_map);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		GoogleMap mMap = mf.getMap();
		// Missing extras default to 0, which places the marker at latitude 0, longitude 0.
		float latitud = getIntent().getFloatExtra("latitude", 0);
		float longitud = getIntent().getFloatExtra("longitude", 0);
		Geocoder geo = new Geocoder(this, Locale.getDefault());
		List<Address> addresses = null;
		String address = "";
		try {
			// Geocoding runs on the UI thread; an IOException is printed and leaves the label
			// empty.
			addresses = geo.getFromLocation(latitud, longitud, 1);
			if (addresses != null && addresses.size() > 0) {
				address = addresses.get(0).getAddressLine(0) + " ";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// When the map is not available, nothing is drawn, but the geocoding above has already
		// run.
		if(mMap != null) {
			 LatLng coordinate = new LatLng(latitud, longitud);
		        MarkerOptions makerOptions = new MarkerOptions();
		        makerOptions.a(address);
		        makerOptions.position(coordinate);
		        mMap.addMarker(makerOptions);
		        mMap.a(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud, longitud), 15));
		}
	}
}
