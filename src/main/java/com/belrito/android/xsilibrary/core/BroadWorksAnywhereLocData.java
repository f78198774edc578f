/*
 * Maps one location element onto a mutable record of a number, a description and four flags.
 * fromXml fills it, and the setters let callers change any field afterwards. Field names differ
 * from the element names: phoneNumber lands in telephoneNumber, broadworksCallControl in
 * callControl, and answerConfirmationRequired in answerConfirmation.
 */
package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

/**
 * One BroadWorks Anywhere location ({@code <location>} or {@code <BroadWorksAnywhereLocation>}:
 * {@code <phoneNumber>}, {@code <description>}, {@code <active>},
 * {@code <broadworksCallControl>}, {@code <useDiversionInhibitor>},
 * {@code <answerConfirmationRequired>}).
 */
public class BroadWorksAnywhereLocData {

    private String telephoneNumber;
    private String description;
    private boolean active;
    private boolean answerConfirmation;
    private boolean callControl;
    private boolean useDiversionInhibitor;

    /**
     * Leaves both strings null and all four flags false until setters are called.
     */
    public BroadWorksAnywhereLocData() {
    }

    /**
     * The element's own name is never checked, so the method serves either element form the class
     * accepts.
     */
    public static BroadWorksAnywhereLocData fromXml(Element location) {
        BroadWorksAnywhereLocData data = new BroadWorksAnywhereLocData();
        data.telephoneNumber = XsiXml.text(location, "phoneNumber");
        data.description = XsiXml.text(location, "description");
        data.active = XsiXml.bool(location, "active");
        data.callControl = XsiXml.bool(location, "broadworksCallControl");
        data.useDiversionInhibitor = XsiXml.bool(location, "useDiversionInhibitor");
        data.answerConfirmation = XsiXml.bool(location, "answerConfirmationRequired");
        return data;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasAnswerConfirmation() {
        return answerConfirmation;
    }

    public void setAnswerConfirmation(boolean answerConfirmation) {
        this.answerConfirmation = answerConfirmation;
    }

    public boolean hasCallControl() {
        return callControl;
    }

    public void setCallControl(boolean callControl) {
        this.callControl = callControl;
    }

    public boolean useDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
        this.useDiversionInhibitor = useDiversionInhibitor;
    }
}
