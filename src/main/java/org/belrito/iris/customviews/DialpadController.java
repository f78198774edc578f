package org.belrito.iris.customviews;

import android.widget.Button;

/**
 * Callback for dialpad presses, identified by DialpadButtonType rather than view id.
 */
public interface DialpadController {

	/**
	 * Handles the dialpad button keystrokes 
	 * 
	 * @param btnType Button type 
	 * @param btn Button
	 */
	public void onBtnPressed(DialpadButtonType btnType,Button btn);

}
