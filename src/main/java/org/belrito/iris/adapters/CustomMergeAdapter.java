package org.belrito.iris.adapters;

import android.widget.Filter;
import android.widget.Filterable;

import com.commonsware.cwac.merge.MergeAdapter;

/**
 * CustomMergeAdapter Extends MergeAdapter to override the getFilter method
 *
 */
public class CustomMergeAdapter extends MergeAdapter implements Filterable {
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Filterable#getFilter()
	 */
	@Override
	public Filter getFilter() {
		// Implements Filterable in form only: getFilter always returns null, so callers get no
		// filter.
		return null;
	}
}
