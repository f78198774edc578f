package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The services assigned to the user ({@code <Services><service><name>...}).
 */
public class CallSettingsData {

    /** Name prefix of the service entry that licenses the mobile client. */
    private static final String MOBILE_LICENSE_SERVICE = "Business Communicator Mobile";

    private final List<String> serviceNames = new ArrayList<String>();

    private CallSettingsData() {
    }

    public static CallSettingsData fromXml(Element root) {
        CallSettingsData data = new CallSettingsData();
        for (Element service : XsiXml.elements(root, "service")) {
            String name = XsiXml.text(service, "name");
            if (name != null) {
                data.serviceNames.add(name);
            }
        }
        return data;
    }

    /**
     * Whether the service of a feature id is assigned: 200 Do Not Disturb, 201-204 the call
     * forwardings (always, no answer, busy, not reachable), 205 Remote Office, 207 BroadWorks
     * Anywhere, 208 BroadWorks Mobility, 217 Basic and 218 Enhanced Call Logs. Other ids are not
     * supported.
     */
    public boolean isFeatureSupported(int featureId) {
        String wanted = serviceName(featureId);
        if (wanted != null) {
            for (String name : serviceNames) {
                if (name.equalsIgnoreCase(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The name of the service entry that licenses the mobile client, or null when the user has
     * no such licence.
     */
    public String getBusinessCommunicatorMobileLicense() {
        for (String name : serviceNames) {
            if (name.regionMatches(true, 0, MOBILE_LICENSE_SERVICE, 0, MOBILE_LICENSE_SERVICE.length())) {
                return name;
            }
        }
        return null;
    }

    private static String serviceName(int featureId) {
        switch (featureId) {
            case 200:
                return "Do Not Disturb";
            case 201:
                return "Call Forwarding Always";
            case 202:
                return "Call Forwarding No Answer";
            case 203:
                return "Call Forwarding Busy";
            case 204:
                return "Call Forwarding Not Reachable";
            case 205:
                return "Remote Office";
            case 207:
                return "BroadWorks Anywhere";
            case 208:
                return "BroadWorks Mobility";
            case 217:
                return "Basic Call Logs";
            case 218:
                return "Enhanced Call Logs";
            default:
                return null;
        }
    }
}
