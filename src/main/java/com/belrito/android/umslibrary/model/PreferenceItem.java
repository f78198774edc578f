/*
 * Holds the state of one preference entry: a layout type, a group id, label texts, a value,
 * selection and enabled flags, an input type and an editor-action listener. The int constants
 * supply the group ids and layout types that setGroupId and setType take, but the class stores
 * whatever is passed and checks nothing against them.
 */
package com.belrito.android.umslibrary.model;

import android.widget.TextView;

/**
 * Model class holding the data of a single preference entry.
 */
public class PreferenceItem {
    /**
     * Group ids are distinct but not in declaration order: GROUP_TESTING is 3, while
     * GROUP_DIALING_METHOD and GROUP_MY_NUMBER, declared before it, are 4 and 5.
     */
    public static final int GROUP_CALLING = 1;
    public static final int GROUP_LOGGING_ANALYTICS = 2;
    public static final int GROUP_DIALING_METHOD = 4;
    public static final int GROUP_MY_NUMBER = 5;
    public static final int GROUP_TESTING = 3;
    public static final int GROUP_CALLING_OPTIONS = 6;
    public static final int GROUP_ANYWHERE_LOCATIONS = 7;

    /**
     * TYPE_COUNT is 8, one more than the highest layout type TYPE_SEPARATOR (7), so it counts the
     * eight layout types numbered 0 through 7.
     */
    public static final int TYPE_COUNT = 8;
    public static final int TYPE_LABEL = 0;
    public static final int TYPE_LABEL_WITH_STATUS = 1;
    public static final int TYPE_LABEL_WITH_EDITTEXT = 2;
    public static final int TYPE_LABEL_WITH_SWITCH = 3;
    public static final int TYPE_LABEL_WITH_POSTIVE_BTN = 4;
    public static final int TYPE_LABEL_WITH_NEGATIVE_BTN = 5;
    public static final int TYPE_LABEL_WITH_CHECKED = 6;
    public static final int TYPE_SEPARATOR = 7;

    /**
     * Read and written through getType and setType; it defaults to 0, which is TYPE_LABEL.
     */
    private int layoutType;
    private boolean selected;
    private String label;
    /**
     * Exposed as getValue and setValue rather than under its own name.
     */
    private String status;
    private String subLabel;
    private int inputType;
    private int groupId;
    /**
     * A new item starts enabled, while selected starts false.
     */
    private boolean enabled = true;
    private TextView.OnEditorActionListener onEditorActionListener;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getType() {
        return layoutType;
    }

    public void setType(int type) {
        this.layoutType = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return status;
    }

    public void setValue(String status) {
        this.status = status;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getSubLabel() {
        return subLabel;
    }

    public void setSubLabel(String subLabel) {
        this.subLabel = subLabel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getInputType() {
        return inputType;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
    }

    public TextView.OnEditorActionListener getOnEditorActionListener() {
        return onEditorActionListener;
    }
}
