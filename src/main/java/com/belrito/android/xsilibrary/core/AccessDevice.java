/*
 * Turns each accessDevice element under the given root into a read-only AccessDevice holding four
 * text fields. The private constructor leaves listFromXml as the only way to create one, and no
 * setters follow.
 */
package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A device of the user ({@code <AccessDevices><accessDevice>}): its type, the address of its
 * configuration and the credentials for it.
 */
public class AccessDevice {

    private String deviceType;
    private String deviceTypeUrl;
    private String userName;
    private String password;

    private AccessDevice() {
    }

    public static List<AccessDevice> listFromXml(Element root) {
        List<AccessDevice> devices = new ArrayList<AccessDevice>();
        // Devices keep the order XsiXml.elements yields, and each call builds a fresh list, so
        // callers may change it freely.
        for (Element element : XsiXml.elements(root, "accessDevice")) {
            AccessDevice device = new AccessDevice();
            device.deviceType = XsiXml.text(element, "deviceType");
            device.deviceTypeUrl = XsiXml.text(element, "deviceTypeUrl");
            device.userName = XsiXml.text(element, "userName");
            device.password = XsiXml.text(element, "password");
            devices.add(device);
        }
        return devices;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceTypeUrl() {
        return deviceTypeUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
