package com.tordalia.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.tordalia.constants.TordaLiaApplicationGlobal;

/**
 * Keeps TordaLiaApplicationGlobal's location up to date from the network and GPS providers. It
 * starts as soon as it is built: the last known fix is stored first, then every new fix replaces
 * it. Without the location permission the providers refuse and nothing is stored, so the location
 * stays null.
 */
public class FusedLocationService implements LocationListener {

	// at most one update a minute, or after moving 50 metres
	private static final long MIN_TIME_BW_UPDATES = 60 * 1000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 50;

	private LocationManager locationManager;

	public FusedLocationService(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return;

		startUpdates(LocationManager.NETWORK_PROVIDER);
		startUpdates(LocationManager.GPS_PROVIDER);
	}

	private void startUpdates(String provider) {
		try {
			if (!locationManager.isProviderEnabled(provider))
				return;

			Location lastKnown = locationManager.getLastKnownLocation(provider);
			if (lastKnown != null)
				onLocationChanged(lastKnown);

			locationManager.requestLocationUpdates(provider,
					MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this,
					Looper.getMainLooper());
		} catch (SecurityException e) {
			// location permission not granted
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A fix replaces the stored one unless it is older than it, so a stale last-known location
	 * never overwrites a newer fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Location current = TordaLiaApplicationGlobal.getLocation();
		if (current == null || location.getTime() >= current.getTime()) {
			TordaLiaApplicationGlobal.setLocation(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

}
