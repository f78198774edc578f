/*
 * Plain serializable holder for seven nullable strings that ContactDetailsDao stores column for
 * column.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * Work details of a contact, one row of CONTACT_DETAILS keyed by contactId.
 */
public class ContactDetails implements Serializable {

    private String hiraganaFirstName;
    private String hiraganaLastName;
    private String title;
    private String department;
    private String location;
    private String web;
    /**
     * Bound by ContactDetailsDao without a null check, so it must be set before the object is
     * saved.
     */
    private String contactId;

    public ContactDetails() {
    }

    /**
     * Arguments come in the table's column order, which is the order in which
     * ContactDetailsDao.readEntity passes cursor values, so the two must be reordered together.
     */
    public ContactDetails(String hiraganaFirstName, String hiraganaLastName, String title,
            String department, String location, String web, String contactId) {
        this.hiraganaFirstName = hiraganaFirstName;
        this.hiraganaLastName = hiraganaLastName;
        this.title = title;
        this.department = department;
        this.location = location;
        this.web = web;
        this.contactId = contactId;
    }

    public String getHiraganaFirstName() {
        return hiraganaFirstName;
    }

    public void setHiraganaFirstName(String hiraganaFirstName) {
        this.hiraganaFirstName = hiraganaFirstName;
    }

    public String getHiraganaLastName() {
        return hiraganaLastName;
    }

    public void setHiraganaLastName(String hiraganaLastName) {
        this.hiraganaLastName = hiraganaLastName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * The DAO uses this value as the key, so changing it changes which CONTACT_DETAILS row a later
     * update or delete targets.
     */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

}
