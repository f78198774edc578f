/*
 * Single callback receiving the new text after a change.
 */
package org.belrito.iris.listeners;

public interface TextChangedListener {

	public void onTextChanged(String newText);
}
