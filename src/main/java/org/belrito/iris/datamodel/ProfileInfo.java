/*
 * Holds one row of a profile list. The int type, one of the TYPE_ constants, says which kind of
 * row it is. Each constructor fills only the fields that kind uses and leaves the rest at Java
 * defaults (null, 0, false). Callers read the type first and then the matching fields. Nothing in
 * the class checks that the two agree, and any field can be changed later through its setter.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.contact.ContactInfo;

/**
 * Represents ProfileInfo.
 */
public class ProfileInfo {

    /**
     * These are the row kinds stored in type, with values 0 to 5. They mean nothing else inside
     * this class, and type accepts any int.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_LABEL = 1;
    public static final int TYPE_PRESENCE = 2;
    public static final int TYPE_PROFILE = 3;
    public static final int TYPE_QUICK_LAUNCHER = 4;
    public static final int TYPE_PUBLISH_LOCATION = 5;

    private int type;
    /**
     * title is an int, not a String, and is set only by the two (type, title, …) constructors or
     * setTitle; label is the String caption used by the label constructors.
     */
    private int title;
    private String label;
    /**
     * color is set only by the (type, label, color) constructor or setColor; otherwise it stays 0.
     */
    private int color;
    private String value;
    private PresenceBean presenceBean;
    /**
     * selected, locationEnabled and enabled all default to false. No constructor sets the last
     * two, so only their setters change them.
     */
    private boolean selected;
    private ContactInfo info;
    private boolean locationEnabled;
    private boolean enabled;

    public ProfileInfo() {

    }

    /**
     * super() only calls Object's constructor. The overloads differ only in which fields they
     * assign after it.
     */
    public ProfileInfo(int type) {
        super();
        this.type = type;
    }

    public ProfileInfo(int type, boolean selected) {
        super();
        this.type = type;
        this.selected = selected;
    }

    public ProfileInfo(int type, PresenceBean presenceBean) {
        super();
        this.type = type;
        this.presenceBean = presenceBean;
    }

    public ProfileInfo(int type, String label) {
        super();
        this.type = type;
        this.label = label;
    }

    public ProfileInfo(int type, String label, int color) {
        super();
        this.type = type;
        this.label = label;
        this.color = color;
    }

    public ProfileInfo(int type, ContactInfo contact) {
        super();
        this.type = type;
        this.info = contact;
    }

    public ProfileInfo(int type, ContactInfo contact, PresenceBean presenceBean) {
        super();
        this.type = type;
        this.info = contact;
        this.presenceBean = presenceBean;
    }

    /**
     * Type is the first argument but is assigned last. The order of assignment has no effect on
     * the result.
     */
    public ProfileInfo(int type, int title, String value) {
        super();
        this.title = title;
        this.value = value;
        this.type = type;
    }

    public ProfileInfo(int type, int title, boolean selected) {
        super();
        this.title = title;
        this.selected = selected;
        this.type = type;
    }

    public ProfileInfo(int type, PresenceBean presenceBean, boolean selected) {
        super();
        this.presenceBean = presenceBean;
        this.selected = selected;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ContactInfo getInfo() {
        return info;
    }

    public void setInfo(ContactInfo info) {
        this.info = info;
    }

    public PresenceBean getPresenceBean() {
        return presenceBean;
    }

    public void setPresenceBean(PresenceBean presenceBean) {
        this.presenceBean = presenceBean;
    }

    public void setLocationEnabled(boolean enabled) {
        this.locationEnabled = enabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
