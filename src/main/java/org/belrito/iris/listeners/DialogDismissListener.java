/*
 * Single callback invoked when a dialog is dismissed.
 */
package org.belrito.iris.listeners;

public interface DialogDismissListener {

	public void onDialogDismiss();
}
