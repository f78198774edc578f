package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * Entries of the enterprise directory ({@code <Enterprise><enterpriseDirectory>
 * <directoryDetails>}, one element per field: userId, firstName, lastName, displayName,
 * hiraganaFirstName, hiraganaLastName, number, extension, mobile, pager, emailAddress, impId,
 * yahooId, bridgeId, roomId, department, title, location, addressLine1, addressLine2, city,
 * stateOrProvince, zipOrPostalCode, country). The user id becomes the contact's id. Without a
 * display name the entry gets "first last" (or its number, or its user id).
 */
public class ContactsData {

    private final ArrayList<ContactInfo> enterpriseContacts = new ArrayList<ContactInfo>();

    private ContactsData() {
    }

    public static ContactsData fromXml(Element root) {
        ContactsData data = new ContactsData();
        for (Element details : XsiXml.elements(root, "directoryDetails")) {
            ContactInfo info = new ContactInfo();
            info.setId(XsiXml.text(details, "userId"));
            info.setFirstName(XsiXml.text(details, "firstName"));
            info.setLastName(XsiXml.text(details, "lastName"));
            info.setHgFirstName(XsiXml.text(details, "hiraganaFirstName"));
            info.setHgLastName(XsiXml.text(details, "hiraganaLastName"));
            info.setNumber(XsiXml.text(details, "number"));
            info.setExtension(XsiXml.text(details, "extension"));
            info.setMobile(XsiXml.text(details, "mobile"));
            info.setPager(XsiXml.text(details, "pager"));
            info.setEmailAddress(XsiXml.text(details, "emailAddress"));
            info.setImpId(XsiXml.text(details, "impId"));
            info.setYahooId(XsiXml.text(details, "yahooId"));
            info.setBridgeId(XsiXml.text(details, "bridgeId"));
            info.setRoomId(XsiXml.text(details, "roomId"));
            info.setDepartment(XsiXml.text(details, "department"));
            info.setTitle(XsiXml.text(details, "title"));
            info.setLocation(XsiXml.text(details, "location"));
            info.setAddressLine1(XsiXml.text(details, "addressLine1"));
            info.setAddressLine2(XsiXml.text(details, "addressLine2"));
            info.setCity(XsiXml.text(details, "city"));
            info.setState(XsiXml.text(details, "stateOrProvince"));
            info.setZip(XsiXml.text(details, "zipOrPostalCode"));
            info.setCountry(XsiXml.text(details, "country"));
            String displayName = XsiXml.text(details, "displayName");
            if (displayName == null) {
                displayName = ((info.getFirstName() != null ? info.getFirstName() : "") + " "
                        + (info.getLastName() != null ? info.getLastName() : "")).trim();
                if (displayName.length() == 0) {
                    displayName = info.getNumber() != null ? info.getNumber() : info.getId();
                }
            }
            info.setDisplayName(displayName);
            data.enterpriseContacts.add(info);
        }
        return data;
    }

    /** The entries found, in the server's order; empty when nothing matched. */
    public ArrayList<ContactInfo> getEnterpriseContacts() {
        return enterpriseContacts;
    }
}
