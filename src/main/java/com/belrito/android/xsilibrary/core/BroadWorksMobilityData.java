/*
 * Parses read-only Mobility settings from the root element. The constructor is private and no
 * setters exist, so fromXml is the only source of instances.
 */
package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

/**
 * BroadWorks Mobility settings ({@code <BroadWorksMobility><active><phonesToRing>
 * <mobilePhoneNumber><alertClickToDialCalls>}).
 */
public class BroadWorksMobilityData {

    private boolean active;
    private String phonesToRing;
    private String mobilePhoneNumber;
    private boolean alertClickToDialCalls;

    private BroadWorksMobilityData() {
    }

    public static BroadWorksMobilityData fromXml(Element root) {
        BroadWorksMobilityData data = new BroadWorksMobilityData();
        data.active = XsiXml.bool(root, "active");
        data.phonesToRing = XsiXml.text(root, "phonesToRing");
        // When the lookup gives null, phonesToRing falls back to "Fixed", so getPhonesToRing never
        // returns null for a parsed object. mobilePhoneNumber gets no such default and may stay
        // null.
        if (data.phonesToRing == null) {
            data.phonesToRing = "Fixed";
        }
        data.mobilePhoneNumber = XsiXml.text(root, "mobilePhoneNumber");
        data.alertClickToDialCalls = XsiXml.bool(root, "alertClickToDialCalls");
        return data;
    }

    public boolean isActive() {
        return active;
    }

    /** "Fixed", "Mobile" or "Both". */
    public String getPhonesToRing() {
        return phonesToRing;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public boolean toAlertClickToDialCalls() {
        return alertClickToDialCalls;
    }
}
