/*
 * Keeps the list of pending system notifications in memory. When one is added it plays a sound,
 * logs an analytics event and notifies the listener; when one is removed it logs another event.
 * Beans are matched with indexOf, so finding a bean by id works only when
 * SystemNotificationBean.equals counts a bean built from that id alone as equal to the stored one.
 * The list is static and is created only in getInstance, so getInstance must run before add,
 * remove or clear. clearInstance empties the list and drops the instance, and the next getInstance
 * call creates a new manager with a new empty list and no listener.
 */
package org.belrito.iris.manager;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.umslibrary.logger.Log;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.listeners.SystemNotificationListener;
import org.belrito.iris.util.Utils;

public class SystemNotificationManager {

	/**
	 * Built from NetworkManager, so log lines from this class carry the tag "NetworkManager".
	 */
	public static final String TAG = NetworkManager.class.getSimpleName();

	private final Context mContext;

	private static SystemNotificationManager instance;

	private static ArrayList<SystemNotificationBean> notifications;

	private SystemNotificationListener systemNotificationListener;

	/**
	 * @return the systemNotificationListener
	 */
	public SystemNotificationListener getSystemNotificationListener() {
		return systemNotificationListener;
	}

	/**
	 * @param systemNotificationListener
	 *            the systemNotificationListener to set
	 */
	public void setSystemNotificationListener(
			SystemNotificationListener systemNotificationListener) {
		this.systemNotificationListener = systemNotificationListener;
	}

	private SystemNotificationManager(Context mContext) {
		this.mContext = mContext;
	}

	public static SystemNotificationManager getInstance() {
		if (instance == null) {
			instance = new SystemNotificationManager(Utils.getContext());
			notifications = new ArrayList<SystemNotificationBean>();
		}
		return instance;
	}

	public ArrayList<SystemNotificationBean> getSystemNotifications() {
		return notifications;
	}

	public void add(SystemNotificationBean systemNotificationBean) {
		// Null beans and beans with a null or empty message are ignored: nothing is logged, played
		// or reported to the listener.
		if (systemNotificationBean != null
				&& !TextUtils.isEmpty(systemNotificationBean.getMessage())) {
			Log.v(TAG, "Raised System Notification with the message : "
					+ systemNotificationBean.getMessage());
			Analytics.getInstance().getInternalAnalytics()
					.logOnNotification(systemNotificationBean.getMessage(), "raise");
			// For a bean that is already listed, the stored bean is kept and only its time is
			// updated, no sound plays, and the listener still receives the stored bean.
			int idx = notifications.indexOf(systemNotificationBean);
			if (idx == -1) {
				// id 1004 uses the failed message sound
				Utils.playSound(systemNotificationBean.getId() == SystemNotificationBean.MESSAGE_DELIVERY_FAILED ? R.raw.failed_message : R.raw.system_notification);
				notifications.add(systemNotificationBean);
				if (systemNotificationListener != null) {
					systemNotificationListener
							.onNewNotification(systemNotificationBean);
				}
			} else {
				SystemNotificationBean tempBean = notifications.get(idx);
				tempBean.setNotificationTime(systemNotificationBean
						.getNotificationTime());
				if (systemNotificationListener != null) {
					systemNotificationListener.onNewNotification(tempBean);
				}
			}
		}
	}

	/**
	 * Unknown ids are ignored and log no analytics event.
	 */
	public void remove(int id, boolean userRemoved) {
		SystemNotificationBean bean = getNotificationBean(id);
		if (bean != null) {
			Analytics.getInstance().getInternalAnalytics()
					.logOnNotification(bean.getMessage(), "clear");
			notifications.remove(bean);
		}
	}

	public SystemNotificationBean getNotificationBean(int id) {
		if (notifications != null) {
			SystemNotificationBean bean = new SystemNotificationBean(id);
			int idx = notifications.indexOf(bean);
			if (idx != -1) {
				return notifications.get(idx);
			}
		}
		return null;
	}

	public int getCount() {
		// Reports 0 when the list has never been created.
		return (notifications != null) ? notifications.size() : 0;
	}

	public void clear() {
		// Empties the shared list without analytics events or listener callbacks.
		notifications.clear();
	}

	public void clearLineDetails() {
		if (notifications != null) {
			for (SystemNotificationBean bean : notifications) {
				// -1 resets the line count on every stored bean; the beans themselves stay in the
				// list.
				bean.setTotalLines(-1);
			}
		}
	}

	public void clearInstance() {
		// The list is emptied before the instance is dropped, so the next getInstance starts with
		// no notifications.
		clear();
		instance = null;
	}
}
