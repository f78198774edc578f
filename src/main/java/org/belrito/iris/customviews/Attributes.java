package org.belrito.iris.customviews;

/**
 * Holds only the Mode enum; the class itself has no fields or methods.
 */
public class Attributes {

	/**
	 * 
	 * single => the completion view supports selecting a single contact
	 * multiple => the completion view supports selecting multiple contacts
	 * 
	 */
	public static enum Mode {
		Single, Multiple
	}
}
