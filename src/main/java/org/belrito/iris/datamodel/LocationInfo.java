package org.belrito.iris.datamodel;

import org.belrito.iris.datamodel.db.LocationBean;

/**
 * One row of the location screen. The type picks the row layout: 0 and 7 section headers, 4 the
 * automatic location switch, 2 "add label", 3 "clear location", 6 a saved location, -1 the
 * suggested (current) location. Label rows may carry the LocationBean they stand for.
 */
public class LocationInfo {

    private int type;
    private CharSequence title;
    private CharSequence subTitle;
    private CharSequence status;
    /** Color resource of the title, -1 for the default text color. */
    private int color = -1;
    private boolean enabled = true;
    private boolean selected;
    private long id;
    private LocationBean locationBean;

    public LocationInfo() {
    }

    public LocationInfo(int type, CharSequence title) {
        this.type = type;
        this.title = title;
    }

    public LocationInfo(int type, CharSequence title, String subTitle) {
        this(type, title);
        this.subTitle = subTitle;
    }

    /**
     * @param color color resource of the title
     */
    public LocationInfo(int type, CharSequence title, int color) {
        this(type, title);
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    /** Short state text beside the title, such as "suggested"; null for none. */
    public CharSequence getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getColor() {
        return color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Row id: the saved location's id, -1 for the suggested location. */
    public void setId(long id) {
        this.id = id;
    }

    public LocationBean getLocationBean() {
        return locationBean;
    }

    public void setLocationBean(LocationBean locationBean) {
        this.locationBean = locationBean;
    }

    /** Time of the row's location (e.g. "09:30 AM"), null without one. */
    public CharSequence getFormattedTime() {
        return locationBean != null ? locationBean.getFormattedTime() : null;
    }
}
