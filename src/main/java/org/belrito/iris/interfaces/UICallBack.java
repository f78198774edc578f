/*
 * Lists four setup steps a screen implements: controls, data, initialization, callbacks.
 */
package org.belrito.iris.interfaces;

import android.view.View;

public interface UICallBack
{
	public void getUiControls(View view);
	public void requestData();
	public void initialize();
	public void bindCallbacks();
}
