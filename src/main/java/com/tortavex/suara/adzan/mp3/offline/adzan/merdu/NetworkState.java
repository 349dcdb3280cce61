/*
 * Tells whether the device has a connected network, using the connectivity service of the
 * application context.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network availability, read through the application context.
 */
public class NetworkState {

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                AndromoApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
