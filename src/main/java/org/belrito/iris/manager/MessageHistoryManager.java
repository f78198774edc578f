package org.belrito.iris.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.umslibrary.http.HttpAuthenticator;
import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.request.MessageListRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.GroupMsgMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.emoji.EmojiHandler;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.interfaces.IContextManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Process-wide singleton that turns server Message objects into MessageBean rows, works out their
 * conversation (window) ids and tells observers and the unread badge when rows change. After
 * clearInstance() the context is null, and the methods that check it return early or give 0 or
 * null.
 */
public class MessageHistoryManager implements IContextManager {

	private static final String TAG = MessageHistoryManager.class.getName();

	private static MessageHistoryManager instance;
	private Context mContext;

	/**
	 * Maps a room address's hex part to its decoded owner id. Only non-null results are stored, so
	 * a hex part that fails to decode is decoded again on every call.
	 */
	private Hashtable<String, String> cacheHexConvertedData = new Hashtable<String, String>();

	private MessageHistoryManager(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * A null list writes nothing and only refreshes observers, the unread count and the IM head
	 * service. Otherwise typed messages are inserted and untyped ones go to the update list.
	 */
	public void updateMessageThread(List<Message> messageBeanList) {
		if (mContext == null) {
			return;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		if (messageBeanList == null) {
			Uri uri = Uri.parse(mContext.getString(R.string.messageupdate));
			databaseManager.dispatchChange(false, uri);
			((IrisApp) mContext.getApplicationContext()).updateUnreadCount();
			updateIMHeadService();
		} else {
			try {
				List<MessageBean> messageList = new ArrayList<MessageBean>();
				List<MessageBean> updateList = new ArrayList<MessageBean>();
				MessageBean messageBean = null;
				for (Message bean : messageBeanList) {
					messageBean = new MessageBean(bean);
					// status 2 for read messages, 4 for unread ones
					messageBean.setMsgStatus(bean.isRead() ? Message.STATE_READ : Message.STATE_UNREAD);
					String type = messageBean.getType();
					if (type != null) {
						updateConversationId(messageBean);
						// A typed message is dropped when no window id could be derived, for
						// example a groupchat address without a room marker.
						if(!TextUtils.isEmpty(messageBean.getWindowId())) {
						// The body comes from the original Message, not from the bean.
						messageBean.setBody(EmojiHandler.convert(bean.getBody()));
                            messageList.add(messageBean);
						}
					} else {
						messageBean.setContactId(bean.getContactId());
						updateList.add(messageBean);
					}
				}
				databaseManager.bulkInsertMessages(messageList, updateList);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				Uri uri = Uri.parse(mContext
						.getString(R.string.messageupdate));
				databaseManager.dispatchChange(false, uri);
				((IrisApp) mContext.getApplicationContext())
						.updateUnreadCount();
				updateIMHeadService();
			}
		}
	}

	/**
	 * Only pushes the unread count to IMHeadService while the home screen is not focused. The
	 * bundle sent is empty.
	 */
	public void updateIMHeadService() {
		if (mContext == null) {
			return;
		}
		boolean isForeground = ((IrisApp) mContext.getApplicationContext())
				.isHomeScreenActivityFocussed();
		if (!isForeground) {
			Intent intent = new Intent(mContext, IMHeadService.class);
			intent.setAction(mContext.getString(R.string.imhead_update_unreadcount));
			Bundle imHeadBundle = new Bundle();
			intent.putExtras(imHeadBundle);
			mContext.startService(intent);
		}
	}

	/**
	 * Derives the conversation (window) id and the participant of the message
	 * from its type, storing group members where present.
	 * 
	 * @param messageBean
	 */
	public void updateConversationId(MessageBean messageBean) {
		// The local windowId is only assigned in the chat and group alias/broadcast/alert
		// branches. In the groupchat branch, getRoomInfo() sets the window id on the bean
		// directly.
		String windowId = null;
		String type = messageBean.getType();
		// Matched case-sensitively, unlike the other types. getRoomInfo() may retype the bean to
		// "groupchatad", but the local type keeps "groupchat".
		if (type.equals("groupchat")) {
			String from = messageBean.getFrom();
			String to = messageBean.getTo();
			// The from address is tried first. If it holds no room owner, the to field is replaced
			// with the result for to, which is null when to has no owner part either.
			String regaliaRoomOwnerId = getRoomInfo(messageBean, from);
			if (regaliaRoomOwnerId != null) {
				messageBean.setFrom(regaliaRoomOwnerId);
			} else {
				regaliaRoomOwnerId = getRoomInfo(messageBean, to);
				messageBean.setTo(regaliaRoomOwnerId);
			}
			if (messageBean.isSender()) {
				messageBean.setParticipant(messageBean.getFrom());
			}
		} else if (type.equalsIgnoreCase("chat")) {
			// One-to-one thread id is the other party: from for received messages, to for sent
			// ones. It is lowercased so case variants share one thread, while the participant
			// keeps the original case.
			if (!messageBean.isSender()) {
				windowId = messageBean.getFrom();
			} else {
				windowId = messageBean.getTo();
			}
			messageBean.setWindowId(windowId.toLowerCase());
			messageBean.setParticipant(windowId);
		} else if (type.equalsIgnoreCase("groupalias")
				|| type.equalsIgnoreCase("groupbroadcast")
				|| type.equalsIgnoreCase("groupalert")) {
			// A received broadcast or alert gets the id from + "-" + type, e.g. "a@x" gives
			// "a@x-groupbroadcast". A received alias keeps its existing window id.
			if (!messageBean.isSender()) {
				if (!messageBean.getType().equals("groupalias")) {
					windowId = messageBean.getFrom();
					windowId += '-' + type;
				} else {
					windowId = messageBean.getWindowId();
				}
			}
			ArrayList<JID> members = messageBean.getMembers();
			// With no window id on the bean, the id is the md5 of the lowercased type followed by
			// the sorted member jids, with no separator. Sorting makes the id independent of
			// member order. This replaces any id built just above.
			if (TextUtils.isEmpty(messageBean.getWindowId())) {
				if (members != null) {
					Collections.sort(members);
					StringBuilder sb = new StringBuilder();
					sb.append(type);
					for (JID member : members) {
						sb.append(member.getJid());
					}
					windowId = HttpAuthenticator.md5(sb.toString()
							.toLowerCase());
				} else {
					Log.d(TAG, "Both windowId and member list is null");
				}
			} else {
				if (messageBean.isSender()) {
					windowId = messageBean.getWindowId();
				}
			}

			// Sent broadcasts and alerts get the "-type" suffix. The contains() check stops it
			// being added twice.
			if (!messageBean.getType().equals("groupalias")
					&& messageBean.isSender()) {
				if (!windowId.contains(type)) {
					windowId += '-' + type;
				}
			}

			messageBean.setWindowId(windowId);
			// Each member row is keyed windowId + "_" + jid, e.g. "w1_a@x", so the same member can
			// belong to several conversations.
			if (members != null) {
				GroupMsgMember grpMsgMember = null;
				DatabaseManager databaseManager = ((IrisApp) mContext
						.getApplicationContext()).getDatabaseManager();
				for (JID member : members) {
					grpMsgMember = new GroupMsgMember();
					grpMsgMember.setConvId(windowId);
					grpMsgMember.setMemberId(member.getJid());
					grpMsgMember.setGroupMemberId(windowId + "_"
							+ member.getJid());
					databaseManager.insertOrUpdateGroupMsgMember(grpMsgMember);
				}
			}
			// For these group types the participant is always the sender address, overriding
			// anything set earlier.
			messageBean.setParticipant(messageBean.getFrom());
		}
		// Fallback when no branch set a participant.
		String participant = messageBean.getParticipant();
		if (participant == null) {
			messageBean.setParticipant(windowId);
		}
	}

	/**
	 * Sets the window id from a room address and returns the room owner
	 * decoded from its hex part, or null if it has none.
	 */
	private String getRoomInfo(MessageBean messageBean, String colValue) {
		// Looks for "-myroom-" first, then "-unique-" (ad hoc). For "r-myroom-<hex>@host" the
		// window id becomes "r-myroom-" and <hex> is decoded as the owner. The '@' must come after
		// the marker, or substring() throws StringIndexOutOfBoundsException.
		String regaliaRoomOwnerId = null;
		final String TOPIC_WITH_MY_ROOM = "-myroom-";
		final String TOPIC_WITH_AD_HOC = "-unique-";
		int roomIndex = colValue.indexOf(TOPIC_WITH_MY_ROOM);
		boolean adhoc = false;
		if (roomIndex == -1) {
			roomIndex = colValue.indexOf(TOPIC_WITH_AD_HOC);
			adhoc = true;
		}
		if (roomIndex != -1) {
			String WindowId = null;
			int rmLen = roomIndex
					+ ((adhoc) ? TOPIC_WITH_AD_HOC.length() : TOPIC_WITH_MY_ROOM
							.length());
			int index = colValue.indexOf("@");
			// Without an '@' the window id is still set, but null is returned.
			if (index != -1) {
				String hexString = colValue.substring(rmLen, index);
				regaliaRoomOwnerId = cacheHexConvertedData.get(hexString);
				if (regaliaRoomOwnerId == null) {
					regaliaRoomOwnerId = Utils.decodeHexString(hexString);
					if (regaliaRoomOwnerId != null) {
						cacheHexConvertedData.put(hexString,
								regaliaRoomOwnerId);
					}
				}
			}
			WindowId = colValue.substring(0, rmLen);
			messageBean.setWindowId(WindowId);
			// Ad hoc rooms are retyped so they can be told apart from "-myroom-" rooms.
			if(adhoc)
				messageBean.setType("groupchatad");
		}
		return regaliaRoomOwnerId;
	}

	/**
	 * The count getters below return 0 when the context has been cleared or no DatabaseManager
	 * exists.
	 */
	public int getTotalUnreadCount() {
		if (mContext == null) {
			return 0;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		int unreadCount = 0;
		if (databaseManager != null) {
			unreadCount = databaseManager.getUnreadMessageCount();
		}
		return unreadCount;
	}
	
	public int getTotalUnreadThreadCount() {
		if (mContext == null) {
			return 0;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		int unreadCount = 0;
		if (databaseManager != null) {
			unreadCount = databaseManager.getUnreadMessageThreadCount();
		}
		return unreadCount;
	}

	public int getTotalMessageCount(String id) {
		if (mContext == null) {
			return 0;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		int totalMessageCount = 0;
		if (databaseManager != null) {
			totalMessageCount = databaseManager.getTotalMessageCount(id);
		}

		return totalMessageCount;

	}

	public int getUnreadCount(String id) {
		if (mContext == null) {
			return 0;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		int unreadCount = 0;
		if (databaseManager != null) {
			unreadCount = databaseManager.getUnreadMessageCount(id);
		}
		return unreadCount;
	}

	public ArrayList<MessageBean> getMessageHistoryByConverstionId(
			String convId) {
		if (mContext == null) {
			return null;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		ArrayList<MessageBean> messageList = null;
		if (databaseManager != null) {
			messageList = databaseManager.getMessageHistoryByConversationId(convId);
		}
		return messageList;
	}

	/**
	 * Has no context check. A cleared context ends in a caught NullPointerException and a null
	 * result.
	 */
	public List<MessageBean> getRecentMessageHistoryList() {
		List<MessageBean> tempList = null;
		try {
			DatabaseManager databaseManager = ((IrisApp) mContext
					.getApplicationContext()).getDatabaseManager();
			if (databaseManager != null) {
				tempList = databaseManager.getRecentMessageList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tempList;
	}

	@Override
	public void cleanData() {

	}

	/**
	 * Event UI should be register through this function
	 * 
	 * @param observer
	 */
	public void registerObserver(ContentObserver observer) {
		if (mContext == null) {
			return;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		if (databaseManager != null) {
			databaseManager.registerObserver(observer);
		}
	}

	/**
	 * Event UI should be unregister through this function
	 * 
	 * @param observer
	 */
	public void unregisterObserver(ContentObserver observer) {
		try {
			if (mContext == null) {
				return;
			}
			DatabaseManager databaseManager = ((IrisApp) mContext
					.getApplicationContext()).getDatabaseManager();
			if (databaseManager != null) {
				databaseManager.unregisterObserver(observer);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Outgoing messages notify on the send-specific URI rather than the general update URI.
	 */
	public void updateSendMessage(Message bean) {
		MessageBean messageBean = new MessageBean(bean);
		messageBean.setBody(EmojiHandler.convert(messageBean.getBody()));
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		if (databaseManager != null) {
			updateConversationId(messageBean);
			ArrayList<MessageBean> msgList = new ArrayList<MessageBean>();
			msgList.add(messageBean);
			databaseManager.bulkInsertMessages(msgList, null, true);
			Uri uri = Uri.parse(mContext
					.getString(R.string.messageupdate_send));
			databaseManager.dispatchChange(false, uri);
		}

	}

	public ArrayList<MessageBean> searchMessage(String searchStr) {
		if (mContext == null) {
			return null;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		ArrayList<MessageBean> searchList = null;
		if (databaseManager != null) {
			searchList = databaseManager.searchMessage(searchStr);
		}
		return searchList;
	}

	public MessageBean getMessageFromDB(String mid) {
		if (mContext == null) {
			return null;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		MessageBean messageBean = null;
		if (databaseManager != null) {
			messageBean = databaseManager.getMessage(mid);
		}

		return messageBean;

	}

	/**
	 * A null convId means every conversation: the server marks all as read and the stored unread
	 * data is cleared. Otherwise only that conversation's notification and counter are reset.
	 */
	public void updateMsgStatus(String convId, int msgStatus) {
		if (mContext == null) {
			return;
		}

		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		
		if (databaseManager != null) {
			if (convId == null) {
				HttpManager.getInstance().markAllMessagesAsRead();
				PreferenceUtil.clearUnreadData();
			} else {
				NotificationManager notificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(convId, 0);

				PreferenceUtil.setUserAppInfo(
						"notification_unread_count_" + convId, 0);

				// Built before the local status update at the end of this block, so the request
				// reflects the state before the update.
				MessageListRequest request = databaseManager
						.getUnReadMessages(convId);
				HttpManager.getInstance().markMessagesAsRead(request);
			}
			databaseManager.updateMsgStatus(convId, msgStatus);
			((IrisApp) mContext.getApplicationContext()).updateUnreadCount();
		}

	}

	public void markAllMessagesRead(int msgStatus) {
		PreferenceUtil.clearUnreadData();
		updateMsgStatus(null, msgStatus);
	}

	public static MessageHistoryManager getInstance() {
		if (instance == null) {
			instance = new MessageHistoryManager(Utils.getContext());
		}

		return instance;
	}

	/**
	 * Drops the context and the singleton. The next getInstance() builds a fresh manager.
	 */
	public void clearInstance() {
		mContext = null;
		instance = null;
	}

	/**
	 * Observers are notified whether or not the delete succeeded.
	 */
	public boolean deleteByConversationId(String convId) {
		if (mContext == null) {
			return false;
		}
		boolean deleteSuccess = false;
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		if (databaseManager != null) {
			deleteSuccess = databaseManager.deleteByConversationId(convId);
			Uri uri = Uri.parse(mContext.getString(R.string.messageupdate));
			databaseManager.dispatchChange(false, uri);
		}
		return deleteSuccess;
	}

	public int getUnreadMessageCount(String conversationId) {
		if (mContext == null) {
			return 0;
		}
		DatabaseManager databaseManager = ((IrisApp) mContext
				.getApplicationContext()).getDatabaseManager();
		int count = 0;
		if (databaseManager != null) {
			count = databaseManager.getUnreadMessageCount();
		}
		return count;
	}
}
