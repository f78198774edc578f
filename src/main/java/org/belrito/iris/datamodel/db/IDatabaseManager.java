/*
 * Declares the persistence operations the data layer offers: storing and looking up contacts,
 * groups, group message members, favorites, vCards and messages, plus calls that close
 * connections, create a temporary database or drop the database.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.FavoriteBean;
import com.belrito.android.umslibrary.model.VCardBean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;

/**
 *<code>IDatabaseManager</code> defines the operations used for manipulating database related information. 
 *
 */
public interface IDatabaseManager {

    public List<Contact> findContacts(String keyword);
    
    public void closeDbConnections();
    
    public void insertOrUpdateGroup(List<Group> groupList);

    List<Group> getGroupList();

    void insertOrUpdateContact(Contact contact);

    Contact findContactByContactId(String contactId);

    void insertOrUpdateGroupMsgMember(GroupMsgMember groupMember);

    void insertOrUpdateGroup(Group group);

    void bulkInsertFavorites(List<FavoriteBean> favoriteBeans);

    void insertOrUpdateVCard(VCardBean vCardBean);

    /**
     * Both overloads take the full message list and a separate list of unread messages; the second
     * adds a boolean flag whose effect is decided by the implementation.
     */
    void bulkInsertMessages(List<MessageBean> msgList, List<MessageBean> unRead);

    void bulkInsertMessages(List<MessageBean> mMsgList,
            List<MessageBean> unreadMsgList, boolean b);

    MessageBean getMessage(String id);

    void updateMsgStatus(String id);

    ArrayList<MessageBean> getMessageHistoryByConversationId(String conversationId);

    /**
     * Returns the concrete DatabaseManager type rather than this interface.
     */
    DatabaseManager createTemporaryDB();

    void dropDatabase();

    Database getDatabase();

    ArrayList<MessageBean> searchMessage(String strQuery);

    void updateMsgStatus(String id, int status);

}
