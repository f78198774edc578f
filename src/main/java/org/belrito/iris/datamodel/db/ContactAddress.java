/*
 * Holds one postal address as plain get/set properties with no validation. contactId ties the
 * address to its contact, and every field may be null, including source, which is boxed.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * Postal address of a contact, one row of CONTACT_ADDRESS keyed by contactId.
 */
public class ContactAddress implements Serializable {

    private String city;
    private String country;
    private String postalCode;
    private String region;
    /**
     * Boxed, so an absent value stays null rather than reading as 0; unboxing a null getSource()
     * result into an int throws.
     */
    private Integer source;
    private String street1;
    private String street2;
    private String contactId;

    public ContactAddress() {
    }

    /**
     * Arguments follow the field order, and seven of the eight are strings, so two swapped string
     * arguments still compile: check the order when calling.
     */
    public ContactAddress(String city, String country, String postalCode, String region,
            Integer source, String street1, String street2, String contactId) {
        this.city = city;
        this.country = country;
        this.postalCode = postalCode;
        this.region = region;
        this.source = source;
        this.street1 = street1;
        this.street2 = street2;
        this.contactId = contactId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Setting it does not check that a contact with this id exists.
     */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

}
