package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

/**
 * The signed-in user's profile ({@code <Profile><details>...</details>
 * <passwordExpiresDays>}). Plain fields, so Gson stores and restores it as it is.
 */
public class UserProfileData {

    private String firstName;
    private String lastName;
    private String impId;
    private String number;
    private String extension;
    private String passwordExpiresDays;

    public UserProfileData() {
    }

    public static UserProfileData fromXml(Element root) {
        UserProfileData data = new UserProfileData();
        data.firstName = XsiXml.text(root, "firstName");
        data.lastName = XsiXml.text(root, "lastName");
        data.impId = XsiXml.text(root, "impId");
        data.number = XsiXml.text(root, "number");
        data.extension = XsiXml.text(root, "extension");
        data.passwordExpiresDays = XsiXml.text(root, "passwordExpiresDays");
        return data;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImpId() {
        return impId;
    }

    /**
     * The user's phone number, or the extension when the user has no number.
     */
    public String getOwnPhoneNumber() {
        return number != null ? number : extension;
    }

    /**
     * Days until the password expires, as the server sent them; null when it does not expire.
     */
    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }

    public void setPasswordExpiresDays(String passwordExpiresDays) {
        this.passwordExpiresDays = passwordExpiresDays;
    }
}
