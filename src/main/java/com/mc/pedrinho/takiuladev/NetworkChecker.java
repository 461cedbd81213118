package com.mc.pedrinho.takiuladev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, asked without a Context: the application context is handed over
 * once at start (AudioApplication.onCreate).
 */
public class NetworkChecker {

    // The application context; AudioCacheMap.getFolder also finds the cache folder through it
    static Context context;

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * True when the active network is connected and can pass data.
     */
    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when there is an active network and it is available (connected or connecting).
     */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }
}
