/*
 * Stand-in for Google Play services location (not served by any registry): a plain replacement
 * for the device's Play services host that hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Object API = new Object();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The fused provider: the newest fix of the device's enabled providers. */
    public static class FusedLocationApi {

        private static final Map<LocationListener, android.location.LocationListener> LISTENERS =
                new HashMap<LocationListener, android.location.LocationListener>();

        public static Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        /**
         * Unlike Play services, whose fused provider follows the request's priority and fastest
         * interval, this registers the listener with every enabled platform provider at the
         * request's interval only, so one listener can get fixes from several providers, GPS
         * included.
         */
        public static void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                  final LocationListener listener) {
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            synchronized (LISTENERS) {
                LISTENERS.put(listener, platformListener);
            }
            LocationManager manager = locationManager(client);
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0, platformListener, Looper.getMainLooper());
            }
        }

        public static void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener;
            synchronized (LISTENERS) {
                platformListener = LISTENERS.remove(listener);
            }
            if (platformListener != null) {
                locationManager(client).removeUpdates(platformListener);
            }
        }
    }

    /**
     * Location settings are satisfied when the device's network provider is on: balanced power
     * accuracy, the only priority there is here, locates by network and not by GPS.
     */
    public static class SettingsApi {

        /**
         * The resolution here is the system location-settings screen, not a resolution supplied by
         * Play services.
         */
        public static PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                               LocationSettingsRequest request) {
            LocationManager manager = locationManager(client);
            boolean usable = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Status status = usable
                    ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return new PendingResult<LocationSettingsResult>(
                    new LocationSettingsResult(status, new LocationSettingsStates(usable)));
        }
    }
}
