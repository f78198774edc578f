/*
 * Reports a query's typed result list, or the exception that failed it.
 */
package org.belrito.iris.listeners;

import java.util.List;

public interface DBQueryListener<T> {
	public void onQueryCompleted(List<T> resultList);
	public void onQueryFailed(Exception e);
}
