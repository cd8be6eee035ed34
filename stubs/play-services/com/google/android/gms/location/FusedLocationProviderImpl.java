/* Stand-in for Google Play services' fused location provider: only the members this app calls;
 * hands on to the platform LocationManager's enabled providers. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FusedLocationProviderImpl implements FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> platformListeners =
            new ConcurrentHashMap<>();

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    @Override
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        android.location.LocationListener platformListener = platformListeners.computeIfAbsent(listener,
                l -> new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        l.onLocationChanged(location);
                    }
                });
        LocationManager locationManager = locationManager(client);
        // Each enabled provider reports on its own with no distance filter, so the listener can
        // get several fixes per interval instead of one fused fix; providers enabled later are not
        // added.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, platformListener,
                    Looper.getMainLooper());
        }
    }

    @Override
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = platformListeners.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
