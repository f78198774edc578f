/*
 * Single callback passing a boolean location settings state.
 */
package org.belrito.iris.listeners;

public interface LocationListener {

	public void onLocationSettings(boolean setting);

}
