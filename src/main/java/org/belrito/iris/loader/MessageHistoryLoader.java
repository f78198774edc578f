/*
 * Loads the recent message history list from MessageHistoryManager on a background thread, using
 * the support AsyncTaskLoader lifecycle. The last delivered list is kept in
 * mRecentMessageBeanList. A restart redelivers it without reloading, and onReset clears it so the
 * next start loads again.
 */
package org.belrito.iris.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.manager.MessageHistoryManager;

public class MessageHistoryLoader extends AsyncTaskLoader<List<MessageBean>> {

	public static final int MESSAGE_HISTORY_LOADER_ID = 9001;

	private MessageHistoryManager mhs;
	private Context mContext;
	private List<MessageBean> mRecentMessageBeanList = null;

	public MessageHistoryLoader(Context context) {
		super(context);
		mContext = context;

		IrisApp applicationContext = (IrisApp) mContext.getApplicationContext();
		mhs = MessageHistoryManager.getInstance();
	}

	@Override
	public List<MessageBean> loadInBackground() {
		// Returns null when the manager singleton is null. deliverResult stores that null, so the
		// next start forces a fresh load.
		List<MessageBean> messageBeanList = null;
		if (mhs != null) {
			messageBeanList = mhs.getRecentMessageHistoryList();
		}
		return messageBeanList;

	}

	@Override
	protected void onStartLoading() {
		if (mRecentMessageBeanList != null) {
			deliverResult(mRecentMessageBeanList);
		}
		if (mRecentMessageBeanList == null) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(List<MessageBean> data) {
		if (isReset()) {
			if (data != null) {
				onReleaseResources(data);
			}
		}

		// The new list is stored and delivered before the old one is released, so the listener is
		// never handed a list after its release.
		List<MessageBean> oldRecentMessageBeanList = mRecentMessageBeanList;
		mRecentMessageBeanList = data;

		if (isStarted()) {
			super.deliverResult(mRecentMessageBeanList);
		}

		if (oldRecentMessageBeanList != null) {
			onReleaseResources(oldRecentMessageBeanList);
		}
	}

	@Override
	public void onCanceled(List<MessageBean> data) {
		super.onCanceled(data);
		onReleaseResources(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mRecentMessageBeanList != null) {
			onReleaseResources(mRecentMessageBeanList);
			mRecentMessageBeanList = null;
		}
	}

	protected void onReleaseResources(List<MessageBean> data) {
		// TODO: close/stop/... all resources (such as cursor/db/calls)
		// associated with "data"
	}

}
