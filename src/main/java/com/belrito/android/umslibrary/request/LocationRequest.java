package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * Body that sets the location of the super presence. The location keeps the JSON names of
 * PresenceBean.Location (cntry, city, reg, tz, loctext).
 */
public class LocationRequest {

    private PresenceBean.Location location;

    public LocationRequest(PresenceBean.Location location) {
        this.location = location;
    }
}
