package org.belrito.iris.customviews;

public interface SwipeAdapterInterface {
    /**
     * return the {@link SwipeLayout} resource id, int the convertView.
     */
    public int getSwipeLayoutResourceId(int position);

    /**
     * The lowercase 's' makes this a separate method from BaseAdapter's notifyDataSetChanged.
     */
    public void notifyDatasetChanged();
}
