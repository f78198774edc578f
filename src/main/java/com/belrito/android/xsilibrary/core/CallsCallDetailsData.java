package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

import java.util.List;

/**
 * The other party of an active call ({@code <Call><remoteParty><name><address>}). The address
 * comes as a URI ("tel:+15550001002"); the number is the part after the scheme.
 */
public class CallsCallDetailsData {

    private String name;
    private String number;

    private CallsCallDetailsData() {
    }

    public static CallsCallDetailsData fromXml(Element root) {
        CallsCallDetailsData data = new CallsCallDetailsData();
        List<Element> remote = XsiXml.elements(root, "remoteParty");
        if (!remote.isEmpty()) {
            data.name = XsiXml.text(remote.get(0), "name");
            String address = XsiXml.text(remote.get(0), "address");
            if (address != null) {
                int colon = address.indexOf(':');
                address = colon >= 0 ? address.substring(colon + 1) : address;
                int at = address.indexOf('@');
                data.number = at >= 0 ? address.substring(0, at) : address;
            }
        }
        return data;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
