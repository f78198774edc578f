package org.belrito.iris.customviews;

import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.List;

/**
 * SwipeItemManagerInterface can help you handle SwipeLayout's behavior as ListView or GridView.
 * Users can only open one SwipeLayout default.
 */
public interface SwipeItemMangerInterface {
    /**
     * Open  an item.
     */
    public void openItem(int position);

    /**
     * Close an item.
     */
    public void closeItem(int position);

    /**
     * close all items. If there are some items opened, close them.
     */
    public void closeAllItems();


    /**
     * Get the opened items.
     *
     * @return ,return a List<Integer> of currently opened items' positions.
     */
    public List<Integer> getOpenItems();

    /**
     * return a list of SwipeLayout.
     */
    public List<SwipeLayout> getOpenLayouts();

    /**
     * removed the SwipeLayout from the showing list. In the ListView or GridView's onDestroyView, please call this method.
     */
    public void removeShownLayouts(SwipeLayout layout);

    /**
     * whether the item is open.
     */
    public boolean isOpen(int position);

    /**
     * Used for {@link Attributes.Mode}. Set the mode to {@link Attributes.Mode#Multiple} or {@link Attributes.Mode#Single}
     */
    public void setMode(Attributes.Mode mode);

    /**
     * return the Mode {@link org.belrito.iris.customviews.Attributes.Mode}.
     *
     * @return Current module
     */
    public Attributes.Mode getMode();

    /**
     * Close all the opened items except this one, just for Single mode
     */
    public void closeAllExcept(SwipeLayout layout);
}
