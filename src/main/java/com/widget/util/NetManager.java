package com.widget.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.widget.LibApp;

/**
 * Network state for the app: whether a network is up, whether it is wifi, and the HTTP proxy
 * that connections must go through (the system's http.proxyHost / http.proxyPort).
 */
public class NetManager {
    private static NetManager instance;

    public String mProxyHost;
    public int mProxyPort = 80;

    public static synchronized NetManager get() {
        if (instance == null) instance = new NetManager();
        return instance;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) LibApp.APP_CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean checkNetWork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.isAvailable();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /** Reads the current proxy into mProxyHost / mProxyPort; false when there is none. */
    public boolean hasProxy() {
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.length() == 0) {
            mProxyHost = null;
            return false;
        }
        mProxyHost = host;
        try {
            mProxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        } catch (NumberFormatException e) {
            mProxyPort = 80;
        }
        return true;
    }
}
