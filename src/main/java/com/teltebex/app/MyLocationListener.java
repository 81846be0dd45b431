package com.teltebex.app;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last known position in Globals, where the distance sort and the nearby search read it.
 */
public class MyLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		Globals.latitude = location.getLatitude();
		Globals.longitude = location.getLongitude();
	}

	/**
	 * Status and provider changes are ignored, so Globals keeps the last fix until a new one
	 * arrives.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
