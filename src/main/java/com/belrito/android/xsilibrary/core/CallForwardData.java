package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

/**
 * Settings of Do Not Disturb, a call forwarding or Remote Office ({@code <active>},
 * {@code <forwardToPhoneNumber>} or {@code <remoteOfficeNumber>}, {@code <ringSplash>},
 * {@code <numberOfRings>}). Fields a service does not have stay false, null or 0.
 */
public class CallForwardData {

    private final boolean active;
    private final String forwardNumber;
    private final boolean ringSplash;
    private final int nbRings;

    public CallForwardData(boolean active, String forwardNumber, boolean ringSplash, int nbRings) {
        this.active = active;
        this.forwardNumber = forwardNumber;
        this.ringSplash = ringSplash;
        this.nbRings = nbRings;
    }

    public static CallForwardData fromXml(Element root) {
        String number = XsiXml.text(root, "forwardToPhoneNumber");
        if (number == null) {
            number = XsiXml.text(root, "remoteOfficeNumber");
        }
        return new CallForwardData(XsiXml.bool(root, "active"), number, XsiXml.bool(root, "ringSplash"),
                XsiXml.integer(root, "numberOfRings"));
    }

    public boolean isActive() {
        return active;
    }

    public String getForwardNumber() {
        return forwardNumber;
    }

    public boolean isRingSplashEnabled() {
        return ringSplash;
    }

    public int getNbRings() {
        return nbRings;
    }
}
