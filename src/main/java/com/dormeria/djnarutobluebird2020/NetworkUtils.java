/*
 * Reports whether the device has a connected network, asking the current application's
 * ConnectivityManager so callers need no Context.
 */
package com.dormeria.djnarutobluebird2020;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the device has a connected network. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both leave info null, which gives
        // false.
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // An active network that is still connecting counts as unavailable.
        return (info != null) && info.isConnected();
    }
}
