package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * One number or address of a contact, a row of CONTACT_NUMBER. A contact has any number of them,
 * joined by contactId; id is the row's own key and is assigned on insert.
 */
public class ContactNumber implements Serializable {

    private Long id;
    private String contactId;
    /** Kind of number, for example 2 work, 3 bridge, 4 extension, 8 mobile. */
    private Integer type;
    private String address;
    private String communicationType;
    private String pin1;
    private String pin2;
    private Boolean isDefault;
    private Integer source;

    public ContactNumber() {
    }

    public ContactNumber(Long id, String contactId, Integer type, String address,
            String communicationType, String pin1, String pin2, Boolean isDefault,
            Integer source) {
        this.id = id;
        this.contactId = contactId;
        this.type = type;
        this.address = address;
        this.communicationType = communicationType;
        this.pin1 = pin1;
        this.pin2 = pin2;
        this.isDefault = isDefault;
        this.source = source;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The address book's name of the number's kind: the one stored with it, else the one that
     * ContactsManager.parseContactData reads as its type (0 home, 2 work, 4 extension, 8 mobile).
     */
    public String getCommunicationType() {
        if (communicationType == null && type != null) {
            switch (type) {
                case 0: return "home_phone";
                case 2: return "work_phone";
                case 4: return "extension_number";
                case 8: return "mobile_phone";
                default: break;
            }
        }
        return communicationType;
    }

    public void setCommunicationType(String communicationType) {
        this.communicationType = communicationType;
    }

    public String getPin1() {
        return pin1;
    }

    public void setPin1(String pin1) {
        this.pin1 = pin1;
    }

    public String getPin2() {
        return pin2;
    }

    public void setPin2(String pin2) {
        this.pin2 = pin2;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

}
