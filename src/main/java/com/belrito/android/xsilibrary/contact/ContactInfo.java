/*
 * Holds one contact as a mutable set of string fields filled through setters, plus an int type
 * that only isLocal reads. getDefaultNumber picks a dialable number from three of those fields in
 * a fixed order of preference. equals and hashCode read only id and impId, both compared
 * null-safely through same, so two entries differing only in names, numbers or type act as one key
 * in a HashSet or HashMap.
 */
package com.belrito.android.xsilibrary.contact;

import java.io.Serializable;

/**
 * One person of a directory: an enterprise directory entry from XSI, or (type 2, see setType) an
 * entry of the phone's own address book. Two entries are equal when they are of the same class
 * and have the same id and IM id, whatever their other details.
 */
public class ContactInfo implements Serializable {

    /**
     * A fixed value keeps serialized instances readable after recompiling, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Type of an entry of the phone's own address book. */
    private static final int TYPE_LOCAL = 2;

    /**
     * One of the two fields identity rests on; changing it while the object sits in a hash-based
     * collection leaves it filed under its old hash, where lookups no longer find it.
     */
    private String id;
    /**
     * The second identity field, compared and hashed alongside id.
     */
    private String impId;
    private String firstName;
    private String lastName;
    private String displayName;
    private String emailAddress;
    /**
     * First choice of getDefaultNumber when it is non-null and non-empty.
     */
    private String number;
    /**
     * Second choice of getDefaultNumber, used only when number is null or empty.
     */
    private String extension;
    private String mobile;
    private String pager;
    private String yahooId;
    private String bridgeId;
    private String roomId;
    private String groupId;
    private String department;
    private String title;
    private String location;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String photoUri;
    private String hgFirstName;
    private String hgLastName;
    /**
     * Starts at 0, so an entry counts as a directory entry until setType(2) is called; it takes no
     * part in equals or hashCode.
     */
    private int type;

    /**
     * Leaves every string null and type 0.
     */
    public ContactInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPager() {
        return pager;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public String getYahooId() {
        return yahooId;
    }

    public void setYahooId(String yahooId) {
        this.yahooId = yahooId;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getHgFirstName() {
        return hgFirstName;
    }

    public void setHgFirstName(String hgFirstName) {
        this.hgFirstName = hgFirstName;
    }

    public String getHgLastName() {
        return hgLastName;
    }

    public void setHgLastName(String hgLastName) {
        this.hgLastName = hgLastName;
    }

    /**
     * The number to dial for this entry: its number, else its extension, else its mobile.
     */
    public String getDefaultNumber() {
        // An empty string counts as missing, so number "" with extension "1234" gives "1234".
        if (number != null && number.length() > 0) {
            return number;
        }
        if (extension != null && extension.length() > 0) {
            return extension;
        }
        // Mobile is returned without a check, so the result is null or empty when all three fields
        // are unset; callers must test it before dialling.
        return mobile;
    }

    /**
     * True for entries of the phone's own address book, false for directory entries.
     */
    public boolean isLocal() {
        return type == TYPE_LOCAL;
    }

    /**
     * Any int is accepted unchecked; every value other than 2 reads as a directory entry.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain ContactInfo, which keeps equals symmetric.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        ContactInfo that = (ContactInfo) other;
        // Two entries whose id and impId are both null are equal, so entries without identifiers
        // collapse into one inside a set.
        return same(id, that.id) && same(impId, that.impId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals compares, as the equals and hashCode contract
        // requires; a null field adds 0, so an entry with both null hashes to 0.
        return 31 * (id != null ? id.hashCode() : 0) + (impId != null ? impId.hashCode() : 0);
    }

    private static boolean same(String a, String b) {
        // Two nulls match each other, and a null never matches a non-null value.
        return a == null ? b == null : a.equals(b);
    }
}
