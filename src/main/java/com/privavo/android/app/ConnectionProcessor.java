/*
 * Reports whether the device has an active network in the connected state, using the connectivity
 * service looked up once at construction.
 */
package com.privavo.android.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionProcessor {

    private final ConnectivityManager connectivityManager;

    public ConnectionProcessor(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        // A null result means there is no active network, which counts as not connected.
        return ni != null && ni.getState() == NetworkInfo.State.CONNECTED;
    }

}
