package org.belrito.iris.adapters;

import android.view.View;

/**
 * The interface Item divider.
 */
public interface IItemDivider {

    /**
     * Is item divider required boolean.
     *
     * @param view     the view
     * @param position the position
     * @return the boolean
     */
    public boolean isItemDividerRequired(View view, int position);
}
