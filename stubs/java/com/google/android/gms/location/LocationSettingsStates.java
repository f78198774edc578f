/*
 * Stand-in for Google Play services location (not served by any registry): whether location can
 * be used, as the host's settings check or the result of its resolution screen says.
 */
package com.google.android.gms.location;

import android.content.Intent;

public class LocationSettingsStates {

    public static final String EXTRA_LOCATION_USABLE = "com.google.android.gms.location.LOCATION_USABLE";

    private final boolean locationUsable;

    LocationSettingsStates(boolean locationUsable) {
        this.locationUsable = locationUsable;
    }

    public static LocationSettingsStates fromIntent(Intent intent) {
        return new LocationSettingsStates(intent != null && intent.getBooleanExtra(EXTRA_LOCATION_USABLE, false));
    }

    public boolean isLocationUsable() {
        return locationUsable;
    }
}
