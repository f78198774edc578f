package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Message with a lazy to-many memberList of GroupMsgMember rows whose convId is the window id.
 */
public class MessageBean extends com.belrito.android.umslibrary.model.Message
		implements Serializable {

	/** Used to resolve relations */
	private transient DaoSession daoSession;
	/** Used for active entity operations. */
	private transient MessageDao myDao;
	/**
	 * Null means not loaded yet, and getMemberList queries on next access.
	 */
	private List<GroupMsgMember> memberList;

	public MessageBean() {
	}

	/**
	 * When msg has no members, memberList stays null and is loaded from the database on demand.
	 */
	public MessageBean(com.belrito.android.umslibrary.model.Message msg) {
		super(msg);
		// Create groupMember relation
		List<com.belrito.android.umslibrary.model.JID> members = msg
				.getMembers();
		if (members != null) {
			memberList = new ArrayList<>();
			GroupMsgMember gm;
			for (com.belrito.android.umslibrary.model.JID item : members) {
				// Member id is windowId + "_" + jid. For example, window "w1" and jid "a@b" give
				// "w1_a@b".
				gm = new GroupMsgMember(getWindowId(), item.getJid(),
						getWindowId() + "_" + item.getJid());
				memberList.add(gm);
			}
		}
	}

	public MessageBean(String msgId, String windowId, String type, String to,
			String from, String lang, String body, String participant,
			Integer msgStatus, Boolean isSender, String guestFirst,
			String guestLast, Long createdTs, Long updatedTs) {
		super(msgId, windowId, type, to, from, lang, body, participant,
				msgStatus, isSender, guestFirst, guestLast, createdTs, updatedTs);
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getMessageDao() : null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<GroupMsgMember> getMemberList() {
		if (memberList == null) {
			__throwIfDetached();
			GroupMsgMemberDao targetDao = daoSession.getGroupMsgMemberDao();
			List<GroupMsgMember> memberListNew = targetDao
					._queryMessageBean_MemberList(getWindowId());
			synchronized (this) {
				if (memberList == null) {
					memberList = memberListNew;
				}
			}
		}
		return memberList;
	}

	// KEEP METHODS - put your custom methods here
	public synchronized void resetMemberList() {
		memberList = null;
	}

	// KEEP METHODS END

	/**
	 * Convenient call for {@link AbstractDao#delete(Object)}. Entity must
	 * attached to an entity context.
	 */
	public void delete() {
		__throwIfDetached();
		myDao.delete(this);
	}

	/**
	 * Convenient call for {@link AbstractDao#update(Object)}. Entity must
	 * attached to an entity context.
	 */
	public void update() {
		__throwIfDetached();
		myDao.update(this);
	}

	/**
	 * Convenient call for {@link AbstractDao#refresh(Object)}. Entity must
	 * attached to an entity context.
	 */
	public void refresh() {
		__throwIfDetached();
		myDao.refresh(this);
	}

	private void __throwIfDetached() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
	}

}
