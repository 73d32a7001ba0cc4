// Stand-in for Google Play services' fused location provider (not served by the registries here):
// hands on to Android's LocationManager and its GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * Only the GPS provider's last known fix is read here, and it may be null; the real fused
         * provider draws on every location source.
         */
        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener android = listener::onLocationChanged;
            removeLocationUpdates(client, listener);
            client.locationListeners.put(listener, android);
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, android, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener android = client.locationListeners.remove(listener);
            if (android != null) {
                manager(client).removeUpdates(android);
            }
        }
    }
}
