/*
 * Loads one conversation's messages in the background and marks each message with a balloon
 * position, so consecutive messages from one sender render as a run. Call setConversationId before
 * loading starts, because loadInBackground reads the field directly. A delivered list is cached
 * and redelivered on the next start, and reset clears it so the following start reloads.
 */
package org.belrito.iris.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.belrito.android.umslibrary.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.manager.MessageHistoryManager;

public class MessageThreadLoader extends AsyncTaskLoader<List<MessageBean>> {

	public static final int MESSAGE_THREAD_LOADER_ID = 9002;

	private MessageHistoryManager mhs;
	private Context mContext;
	private List<MessageBean> mThreadMessageBeanList = null;
	/**
	 * Passed unchanged to getMessageHistoryByConverstionId; it stays null if setConversationId is
	 * never called.
	 */
	private String conversationId;

	public MessageThreadLoader(Context context) {
		super(context);
		mContext = context;
		IrisApp applicationContext = (IrisApp) mContext.getApplicationContext();
		mhs = MessageHistoryManager.getInstance();
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	@Override
	public List<MessageBean> loadInBackground() {
		ArrayList<MessageBean> mesageBeanThreadList = null;
		if (mhs != null) {
			mesageBeanThreadList = mhs.getMessageHistoryByConverstionId(conversationId);

			if (mesageBeanThreadList != null) {
				if (mesageBeanThreadList != null && mesageBeanThreadList.size() > 0) {
					// Nothing precedes the first message, so it always starts a run, and a
					// one-message thread needs nothing more.
					MessageBean currentMessageBean = mesageBeanThreadList.get(0);
					currentMessageBean.setBalloonPosition(Message.START_BALLOON_POSITION);
					int size = mesageBeanThreadList.size();
					if (size == 1) {
						// do nothing!
					} else {
						// balloon position per message: 1 = single/start, 2 = middle, 3 = end of a sender's run
						int i = 1;
						// Inner messages compare senders on both sides, ignoring case. For senders
						// A,A,B,B,B,C: index 1 (A after A, before B) is END, index 2 (B after A,
						// before B) is START, index 3 is MIDDLE, and index 4 (before C) is END.
						for (; i < size - 1; i++) {
							MessageBean currMessageBean = mesageBeanThreadList.get(i);
							String previousSender = mesageBeanThreadList.get(i - 1).getSender();
							String currentSender = currMessageBean.getSender();
							String nextSender = mesageBeanThreadList.get(i + 1).getSender();

							if (previousSender.equalsIgnoreCase(currentSender) && nextSender.equalsIgnoreCase(currentSender)) {
								currMessageBean.setBalloonPosition(Message.MIDDLE_BALLOON_POSITION);
							} else if (!previousSender.equalsIgnoreCase(currentSender) && !nextSender.equalsIgnoreCase(currentSender)) {
								currMessageBean.setBalloonPosition(Message.START_BALLOON_POSITION);
							} else if (!previousSender.equalsIgnoreCase(currentSender) && nextSender.equalsIgnoreCase(currentSender)) {
								currMessageBean.setBalloonPosition(Message.START_BALLOON_POSITION);
							} else {
								currMessageBean.setBalloonPosition(Message.END_BALLOON_POSITION);
							}

						}
						// After the loop i equals size - 1, so this is the last message. With no
						// next message, only the previous sender is checked, so C in A,A,B,B,B,C
						// gets START.
						MessageBean last = mesageBeanThreadList.get(i);
						String previousSender = mesageBeanThreadList.get(i - 1).getSender();
						String currentSender = last.getSender();
						if (previousSender.equalsIgnoreCase(currentSender)) {
							last.setBalloonPosition(Message.END_BALLOON_POSITION);
						} else {
							last.setBalloonPosition(Message.START_BALLOON_POSITION);
						}
					}

				}
			}

		}
		// Null when the manager is null or the query returns null. The positions are set on the
		// returned beans themselves.
		return mesageBeanThreadList;

	}

	@Override
	protected void onStartLoading() {
		if (mThreadMessageBeanList != null) {
			deliverResult(mThreadMessageBeanList);
		}
		if (mThreadMessageBeanList == null) {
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

		// The new list is stored and delivered before the previous one is released, so the
		// listener never holds a released list.
		List<MessageBean> oldRecentMessageBeanList = mThreadMessageBeanList;
		mThreadMessageBeanList = data;

		if (isStarted()) {
			super.deliverResult(mThreadMessageBeanList);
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
		if (mThreadMessageBeanList != null) {
			onReleaseResources(mThreadMessageBeanList);
			mThreadMessageBeanList = null;
		}
	}

	protected void onReleaseResources(List<MessageBean> data) {
		// TODO: close/stop/... all resources (such as cursor/db/calls)
		// associated with "data"
	}

}
