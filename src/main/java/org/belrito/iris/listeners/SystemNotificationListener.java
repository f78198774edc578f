/*
 * Callback that receives a new system notification as a bean.
 */
package org.belrito.iris.listeners;

import org.belrito.iris.datamodel.SystemNotificationBean;

public interface SystemNotificationListener
{
	public void onNewNotification(SystemNotificationBean bean);
}
