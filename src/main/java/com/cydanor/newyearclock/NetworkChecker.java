/*
 * Reports whether the device has a connected network by asking the system ConnectivityManager on
 * every call, so nothing is cached between calls.
 */
package com.cydanor.newyearclock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class NetworkChecker {

    private Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public final boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // With no active network the result is null and counts as offline; a network that exists
        // but is not yet connected also gives false.
        return info != null && info.isConnected();
    }
}
