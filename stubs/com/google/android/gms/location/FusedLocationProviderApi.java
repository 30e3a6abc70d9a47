// Stand-in for Google Play services' fused location provider: it hands on to Android's own
// LocationManager (the device's GPS fixes) at the request's interval, until the listener is removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener deviceListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, deviceListener);
        // Only GPS, at the larger interval, on the main looper; Play services fuses providers, may
        // deliver as often as the fastest interval and uses the caller's looper.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                Math.max(request.interval, request.fastestInterval), 0, deviceListener, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener deviceListener = mListeners.remove(listener);
        if (deviceListener != null) locationManager(client).removeUpdates(deviceListener);
    }
}
