package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the user's services that are switched on (Do Not Disturb, a call forwarding,
 * Remote Office).
 */
public class BroadWorksServiceInfo {

    private final List<String> activeServices;

    public BroadWorksServiceInfo(List<String> activeServices) {
        this.activeServices = new ArrayList<String>(activeServices);
    }
}
