/*
 * Finds the current city name on a background thread. It takes the system's last known location,
 * network first and then GPS, and reverse-geocodes it. A successful lookup is kept in memory and
 * in Prefers, so getCityOnly can fall back to the stored city when this run found none.
 */
package com.quatanix.openplat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.widget.LibApp;
import com.widget.Logger;
import com.widget.Prefers;
import com.widget.clientservice.AsyncExecutor;

import java.util.List;
import java.util.Locale;

/**
 * 定位当前所在城市（取系统最近一次定位，反查城市名），未定位到时用上次定位的城市
 */
public class BaiduLocService {
    /**
     * Written on the executor thread and read from the caller's thread, hence volatile; it stays
     * null until a lookup succeeds.
     */
    private volatile String city;

    public void start() {
        AsyncExecutor.get().submit(new Runnable() {
            @Override
            public void run() {
                Context context = LibApp.APP_CONTEXT;
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                try {
                    // Only cached fixes are read and no update is requested, so if neither
                    // provider has a fix the run just ends.
                    Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (loc == null)
                        loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (loc == null)
                        return;
                    // Only the first address is requested. Geocoder can throw IOException, and
                    // missing location permission can throw SecurityException; the catch below
                    // logs both.
                    List<Address> ls = new Geocoder(context, Locale.CHINA).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                    // Neither field nor preference is touched unless a locality was found, so an
                    // earlier city survives a failed lookup.
                    if (ls != null && !ls.isEmpty() && ls.get(0).getLocality() != null) {
                        city = ls.get(0).getLocality();
                        Prefers.getPrefers().setValue(Prefers.KEY_LBS_CITY_LAST, city);
                    }
                } catch (Exception e) {
                    Logger.w("locate city failed: " + e);
                }
            }
        });
    }

    public String getCityOnly() {
        // Prefers the city from this run and otherwise returns whatever was last stored under
        // KEY_LBS_CITY_LAST.
        return city != null ? city : Prefers.getPrefers().getValue(Prefers.KEY_LBS_CITY_LAST);
    }
}
