package org.belrito.iris.customviews;

import android.content.Context;

import java.util.List;

/**
 * Array adapter whose filter keeps the items for which keepObject(item, mask) is true; the
 * filtering comes from the tokenautocomplete library's adapter.
 */
public abstract class FilteredArrayAdapter<T> extends com.tokenautocomplete.FilteredArrayAdapter<T> {

    public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
