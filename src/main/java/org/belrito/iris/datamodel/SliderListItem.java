package org.belrito.iris.datamodel;

/**
 * One row of the slider (left) menu, built from a menu array resource: the action id, the title
 * and icon resources, an optional hint resource under the title and the id of the group (the
 * divider item) the row belongs to. Rows are equal when their action ids are equal, so a row can
 * be found or removed with a new item of the same id.
 */
public class SliderListItem {

    private final int id;
    private final int title;
    private final int drawableId;
    private int actionHint;
    private int groupId;
    private boolean selected;

    /**
     * @param id         action id, e.g. 1012 for do not disturb; 0 for the header row
     * @param title      string resource of the title, 0 for none
     * @param drawableId drawable resource of the icon, 0 for none
     */
    public SliderListItem(int id, int title, int drawableId) {
        this.id = id;
        this.title = title;
        this.drawableId = drawableId;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getActionHint() {
        return actionHint;
    }

    public void setActionHint(int actionHint) {
        this.actionHint = actionHint;
    }

    /** Action id of the group's divider row, 0 when the row is in no group. */
    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /** State of the row's switch. */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SliderListItem && ((SliderListItem) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
