/*
 * fromXml reads the alert flag and turns every location element under the root into a
 * BroadWorksAnywhereLocData, keeping their order. The public constructor and setters also let
 * callers build or edit settings by hand.
 */
package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * BroadWorks Anywhere settings: whether click-to-dial calls alert all locations, and the
 * locations ({@code <BroadWorksAnywhere><alertAllLocationsForClickToDialCalls>
 * <locations><location>...}).
 */
public class BroadWorksAnywhereData {

    private boolean alertAllLocations;
    private ArrayList<BroadWorksAnywhereLocData> locations;

    public BroadWorksAnywhereData() {
    }

    public static BroadWorksAnywhereData fromXml(Element root) {
        BroadWorksAnywhereData data = new BroadWorksAnywhereData();
        data.alertAllLocations = XsiXml.bool(root, "alertAllLocationsForClickToDialCalls");
        // The list is always created here, so a parsed object with no locations returns an empty
        // list. One made with the bare constructor returns null from getLocations until
        // setLocations is called.
        data.locations = new ArrayList<BroadWorksAnywhereLocData>();
        for (Element location : XsiXml.elements(root, "location")) {
            data.locations.add(BroadWorksAnywhereLocData.fromXml(location));
        }
        return data;
    }

    public boolean shouldAlertAllLocations() {
        return alertAllLocations;
    }

    public void setAlertAllLocations(boolean alertAllLocations) {
        this.alertAllLocations = alertAllLocations;
    }

    /**
     * Returns the held list itself, so edits to it change this object.
     */
    public ArrayList<BroadWorksAnywhereLocData> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<BroadWorksAnywhereLocData> locations) {
        this.locations = locations;
    }
}
