/*
 * Listens to every enabled location provider except the passive one, keeps the newest fix in
 * mLocation, and on the first fix starts a background Geocoder lookup that stores the locality in
 * mCity. start registers the listener and stop removes it. The fields are volatile because the
 * geocoder thread writes mCity while other threads read both values.
 */
package com.bravatro.weibo.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;

import java.util.List;

/**
 * 定位：监听可用的定位源，记下最新位置，并由位置反查所在城市。
 */
public class BaiduLocService implements LocationListener {
	LocationManager mManager;
	volatile Location mLocation;
	volatile String mCity;
	Thread mGeoThread;

	public void start() {
		mManager = (LocationManager) MyEnvironment.context.getSystemService(Context.LOCATION_SERVICE);
		if (mManager == null)
			return;
		try {
			for (String provider : mManager.getProviders(true)) {
				if (LocationManager.PASSIVE_PROVIDER.equals(provider))
					continue;
				Location last = mManager.getLastKnownLocation(provider);
				// A last known fix is used only as a seed while no location has been set yet.
				if (last != null && mLocation == null)
					onLocationChanged(last);
				// Updates arrive on the main looper with zero minimum time and distance.
				mManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Logger.e(e);
		}
	}

	public void stop() {
		if (mManager != null)
			mManager.removeUpdates(this);
	}

	public Location getLocation() {
		return mLocation;
	}

	public String getCity() {
		return mCity;
	}

	@Override
	public void onLocationChanged(final Location location) {
		mLocation = location;
		// The city is looked up only once: the lookup is skipped if the city is already known, if
		// a lookup is still running, or if no geocoder is present.
		if (mCity != null || (mGeoThread != null && mGeoThread.isAlive()) || !Geocoder.isPresent())
			return;
		mGeoThread = new Thread() {
			public void run() {
				try {
					List<Address> ls = new Geocoder(MyEnvironment.context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (ls != null && ls.size() > 0)
						mCity = ls.get(0).getLocality();
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		};
		mGeoThread.start();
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
