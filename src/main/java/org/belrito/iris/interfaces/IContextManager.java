/*
 * Declares a single cleanData hook for clearing held data.
 */
package org.belrito.iris.interfaces;

public interface IContextManager 
{
	public void cleanData();
}
