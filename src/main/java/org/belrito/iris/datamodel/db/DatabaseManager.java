/*
 * Keeps one SQLite database per user behind greenDAO and provides reads and writes for messages,
 * contacts, groups, favorites, vCards and locations. Access goes through openWritableDb, which
 * builds the database wrapper, DaoMaster, DaoSession and AsyncSession once and reuses them until
 * closeDbConnections drops them. Most methods end by clearing the session's identity scope, so
 * later queries reload rows instead of returning cached entities. Writes run either directly on
 * the session or on the async session, which then either blocks on waitForCompletion or returns at
 * once. createTemporaryDB copies the user's file to a second file served by a separate manager,
 * and restoreDatabase copies that file back under a write lock and reopens the app's manager.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.ContentObservable;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.FavoriteBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.iris.R;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.SqlUtils;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

public class DatabaseManager extends ContentObservable implements IDatabaseManager, AsyncOperationListener {

	/**
	 * Joined to the user name with an underscore to form the database file name: for a user name
	 * u1 the file is u1_ followed by this constant.
	 */
	private static final String IRIS_DB_PREFIX = "iris_messenger";
	
	/**
	 * Opens or creates the file named mDBName. The constructor or createTemporaryDB sets it, and
	 * openWritableDb rebuilds it after closeDbConnections has nulled it.
	 */
	private DaoMaster.DevOpenHelper mHelper;
	private Context context;
	private String mDBName;
	/**
	 * Null until openWritableDb runs. Several methods use daoSession, asyncSession or database
	 * without opening first, so they depend on an earlier open.
	 */
	private DaoSession daoSession;
	private DaoMaster daoMaster;
	private AsyncSession asyncSession;
	private static final String TAG = DatabaseManager.class.getCanonicalName();
	/**
	 * Receives entries from the async worker thread through onAsyncOperationCompleted, so a
	 * copy-on-write list lets other threads iterate it while it grows.
	 */
	private List<AsyncOperation> completedOperations;
	private Database database;
	private String originalDBName; //this is used only in case of temporary db's where original db name is stored here 
	/**
	 * Used by createTemporaryDB to build the manager of the copy database.
	 */
	public DatabaseManager() {
		
	}
	
	/**
	 * Takes the user name from the logged-in session and falls back to the stored preference only
	 * when both a saved name and a saved password exist; otherwise it throws, so no manager is
	 * built without a user. Only the helper is created here; the file is opened by the first
	 * openWritableDb call.
	 */
	public DatabaseManager(Context ctx ) throws Exception {
		
		context = ctx;
		String userName = XSIManager.getInstance().getLoggedInUser();

		Log.v(TAG, "Creating DatabaseManager. Logged in user " + userName);
		if (TextUtils.isEmpty(userName)) {
			//This means the user name is not available. Let's check in the preference
			String tempUsername = PreferenceUtil.getAppInfo("uName", null);
			String password = PreferenceUtil.getAppPassword();
			Log.v(TAG, "DatabaseManager Logged in user from Pref " + tempUsername);
			if(TextUtils.isEmpty(tempUsername) || TextUtils.isEmpty(password)) {
				throw new Exception("Unable to create DatabaseManager");
			}
			userName = tempUsername;
		}
		if (!TextUtils.isEmpty(userName)) {
			mDBName = userName+"_"+IRIS_DB_PREFIX;
			mHelper = new DaoMaster.DevOpenHelper(context, mDBName, null);
			
		} else {
			Log.d(TAG, "Unable to create mHelper since username is null");
		}

		completedOperations = new CopyOnWriteArrayList<AsyncOperation>();
		
	}
	
	public String getDBName(){
		return mDBName;
	}
	
	
    /**
     * Called by greenDAO on the async session's thread for each operation queued on asyncSession,
     * because openWritableDb registers this object as the listener.
     */
    @Override
    public void onAsyncOperationCompleted(AsyncOperation operation) {
		completedOperations.add(operation);

    }
   
	//Use this only to assert the operation in test cases
	
	private void assertWaitForCompletion1Sec() {
		// Blocks for at most 1000 ms while queued async operations finish.
		asyncSession.waitForCompletion(1000);
		asyncSession.isCompleted();
	}
    
	/*
	 * Currently reads and writes both use the writable database.
	 */
	public void openReadableDb() throws SQLiteException{
		openWritableDb();
	}

	/**
	 * Returns at once when database is already set, so the first call fixes the session objects
	 * until closeDbConnections. getWritableDatabase may create or upgrade the schema through the
	 * helper and throws SQLiteException if the file cannot be opened.
	 */
	public void openWritableDb() throws SQLiteException{
		
		if (database == null) {
			if (mHelper == null)
				mHelper = new DaoMaster.DevOpenHelper(context, mDBName, null);
			database  = new StandardDatabase(mHelper.getWritableDatabase());
			
			
			daoMaster = new DaoMaster(database);
			daoSession = daoMaster.newSession();
			// Each open builds a fresh async session, so the listener has to be attached again
			// every time.
			asyncSession = daoSession.startAsyncSession();
			asyncSession.setListener(this);
			
		}
	}
	
	/**
	 * Closes in order: first it clears and drops the session, then it closes the wrapped database
	 * only when its raw handle is an open SQLiteDatabase, then it closes the helper. database is
	 * set to null only inside that open-handle branch, which is what lets the next openWritableDb
	 * rebuild everything.
	 */
	@Override
	public void closeDbConnections() {
		Log.v(TAG, "Close DB Connections Called");
		if (daoSession != null) {
			daoSession.clear();
			daoSession = null;
		}

		if (database != null && (database.getRawDatabase() instanceof SQLiteDatabase)
				&& (((SQLiteDatabase)database.getRawDatabase()).isOpen())) {
			database.close();
			database = null;

		}
		if (mHelper != null) {
			mHelper.close();
			mHelper = null;
		}
	

	}
	
	/**
	 * Drops every greenDAO table (the true flag tolerates missing tables) and recreates the schema
	 * through the helper's onCreate. The deleteAll calls are then queued on the async session
	 * against the new, empty tables and are not waited for. Any failure is printed and swallowed.
	 */
	@Override
	synchronized public void dropDatabase() {
		try
		{
			openWritableDb();
			DaoMaster.dropAllTables(database, true);
			mHelper.onCreate(database);
			asyncSession.deleteAll(MessageBean.class);
			asyncSession.deleteAll(Contact.class);
			asyncSession.deleteAll(ContactNumber.class);
			asyncSession.deleteAll(ContactDetails.class);
			asyncSession.deleteAll(ContactAddress.class);
			asyncSession.deleteAll(VCardBean.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Makes a double-quoted SQL literal by doubling each embedded double quote: ab"c becomes
	 * "ab""c". Null yields an empty quoted pair.
	 */
	public String getDBValue(String value) {

		if (value == null ) {
			return "\"\"";
		}

		value = value.replace("\"", "\"\"");
		return "\""+value+"\"";
	}

	/**
	 * Returns the first row whose MSG_ID equals msgId, or null for an empty id, no match or any
	 * error. The session is cleared only on a miss; on a hit, get(0) loads the entity from the
	 * lazy list.
	 */
	@Override
	synchronized public MessageBean getMessage(String msgId) {
		MessageBean retValue = null;

		if (TextUtils.isEmpty(msgId))
			return retValue;

		try {
			openReadableDb();
			QueryBuilder<MessageBean> qm = daoSession.getMessageDao().queryBuilder();
			String query = "MSG_ID IN ("+getDBValue(msgId) + ")";
			WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query);
			qm.where(qs);
			List<MessageBean>retList = qm.listLazy();
			if (retList != null && retList.size() > 0) {
				retValue = retList.get(0);
			}
			else {
				daoSession.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retValue;
	}

	/**
	 * Matches WINDOW_ID case-insensitively, sorts oldest first by CREATED_TS and caps the result
	 * at limit rows. ORDER BY and LIMIT sit inside the raw condition because greenDAO appends that
	 * text after WHERE. For example, limit 20 ends the SQL with LIMIT 20, and a negative limit
	 * means no cap in SQLite.
	 */
	synchronized public ArrayList<MessageBean> getMessageHistoryByConversationId(String conversationId, int limit) {
		ArrayList<MessageBean> retValue = null;

		if (TextUtils.isEmpty(conversationId))
			return retValue;


		try {
			openReadableDb();
			QueryBuilder<MessageBean> qm = daoSession.getMessageDao().queryBuilder();
			String query = "WINDOW_ID ="+getDBValue(conversationId) + " COLLATE NOCASE order by CREATED_TS LIMIT "+limit;
			WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query);
			qm.where(qs);
			List<MessageBean>retList = qm.listLazy();

			if(retList != null) {
				// Copying the lazy list into an ArrayList loads every row before clear() empties
				// the session cache.
				retValue = new ArrayList<MessageBean>(retList);
			}
			daoSession.clear();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}

	/**
	 * Same query as the limited overload, but WINDOW_ID uses a case-sensitive IN match and there
	 * is no row cap.
	 */
	@Override
	synchronized public ArrayList<MessageBean> getMessageHistoryByConversationId(String conversationId) {
		ArrayList<MessageBean> retValue = null;
		if (TextUtils.isEmpty(conversationId))
			return retValue;
		try {
			openReadableDb();
			QueryBuilder<MessageBean> qm = daoSession.getMessageDao().queryBuilder();
			String query = "WINDOW_ID IN ("+getDBValue(conversationId) + ") order by CREATED_TS";
			WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query);
			qm.where(qs);
			List<MessageBean>retList = qm.listLazy();

			if(retList != null) {
				retValue = new ArrayList<MessageBean>(retList);
			}
			daoSession.clear();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}

	/**
	 * There is no try block, so query errors reach the caller. A null contactId becomes an empty
	 * quoted literal and matches only empty CONTACT_ID values.
	 */
	@Override
	public Contact findContactByContactId(String contactId) {
		Contact retValue = null;
		openReadableDb();
		QueryBuilder<Contact> qm = daoSession.getContactDao().queryBuilder();
		String query = ContactDao.Properties.ContactId.columnName + "=" + getDBValue(contactId);
		WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query);
		qm.where(qs);
		List<Contact>retList = qm.listLazy();
		if (retList != null && retList.size() > 0) {
			retValue = retList.get(0);
		}
		daoSession.clear();    	

		return retValue;		
	}

	/**
	 * Substring match: 555 becomes %555% and selects any contact that has a CONTACT_NUMBER address
	 * containing it. With several matches, the first row SQLite returns wins, since there is no
	 * ORDER BY. list() loads eagerly, so the entity survives clear().
	 */
	public Contact findContactByNumber(String number) {
		Contact retValue = null;
		openReadableDb();
		QueryBuilder<Contact> qm = daoSession.getContactDao().queryBuilder();
		String query = ContactDao.Properties.ContactId.columnName + 
				" IN (select CONTACT_ID from CONTACT_NUMBER where ADDRESS LIKE ?)";
		WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query, "%" + number + "%");
		qm.where(qs);
		List<Contact>retList = qm.list();
		if (retList != null && retList.size() > 0) {
			retValue = retList.get(0);
		}
		daoSession.clear();    	

		return retValue;		
	}
	/**
	 * This method is used for updating the groups for a given contact
	 * @param contact
	 */
	public void updateGroupsForContact(Contact contact, List<Group> groups) {
		// Replaces the contact's memberships: it deletes every GROUP_MEMBER row keyed by the
		// contact's private id, then inserts one row per group in a single transaction. An empty
		// groups list leaves the contact in no group. tableName holds a column name. The session
		// is not cleared here.
		openWritableDb();
		
		String tableName = GroupMemberDao.Properties.ContactPrivateId.columnName;
		String privateId = contact.getPrivateId();
		daoMaster.getDatabase().execSQL("DELETE from GROUP_MEMBER where " + tableName + " = ?", new Object[] { privateId });
		Log.d(TAG, "SyncIssue::deleting the groups members if the privateId already exists.");
		List<GroupMember> groupMembers = new ArrayList<GroupMember>();
		for (Group group : groups) {
			GroupMember groupMember = new GroupMember();
			groupMember.setContactPrivateId(contact.getPrivateId());
			groupMember.setGroupId(group.getGroupId());
			groupMembers.add(groupMember);
		}
		Log.d(TAG, "SyncIssue::updating the groups");
		daoSession.getGroupMemberDao().insertInTx(groupMembers);
		
	}
	
	/**
	 * Returns the first vCard whose CONTACT_ID is jid, or null. The finally clears the session on
	 * success too; by then list() has already loaded the entity.
	 */
	public VCardBean getVCard(String jid) {
    	VCardBean retValue = null;
    	
    	try {
    		openReadableDb();
	    	QueryBuilder<VCardBean> qm = daoSession.getVCardDao().queryBuilder();
	    	
	    	List<String>qList = new ArrayList<String>();
	    	qList.add(jid);
	    	List<VCardBean> retList = qm.where(VCardDao.Properties.ContactId.in(qList)).list();
	
	    	if (retList != null && retList.size() > 0) {
	    		retValue = retList.get(0);
	    	}

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	finally {
    		daoSession.clear();
    	}
    	
    	return retValue;		
    }
	
	/**
	 * Builds one request entry per input jid, in input order, including jids with no stored vCard,
	 * using the stored timestamp or 0. For example, input [a, b] with only a stored at ts 17 gives
	 * a→"17" and b→"0". Any error returns null instead of a partial request.
	 */
	public VCardsRequest getVCardRequest(List<String>contactList) {
    	VCardsRequest vCardsReq = null;
    	
    	try {
    		openReadableDb();
	    	QueryBuilder<VCardBean> qm = daoSession.getVCardDao().queryBuilder();
	    	
	    	
	    	List<VCardBean> retList = qm.where(VCardDao.Properties.ContactId.in(contactList)).list();
	
	    	vCardsReq = new VCardsRequest();
	    	
	    	List<VCardsRequest.VCard> list = new ArrayList<VCardsRequest.VCard>();
	    	
	    	for (String jid : contactList) {
	    		VCardsRequest.VCard vCard = new VCardsRequest.VCard();
	    		vCard.setJid(jid);
	    		
	    		Long ts = null;
	    		if(retList != null){
		    		VCardBean obj = new VCardBean();
		    		obj.setContactId(jid);
		    		
		    		// The probe bean carries only the contact id, so this lookup works only if
		    		// VCardBean.equals compares on that id.
		    		int index = retList.indexOf(obj);
		    		if(index != -1){
		    			VCardBean obj1 = retList.get(index);
		    			ts = obj1.getTs();
		    		}
	    		}
	    		if(ts == null){
	    			ts = 0L;
	    		}
	    		vCard.setTs(String.valueOf(ts));
	    		list.add(vCard);
	    	}
	    	
	    	vCardsReq.setVcards(list);
	    	

    	} catch (Exception e) {
    		Log.e(TAG, e.getMessage(), e);
    		return null;
    	}
    	finally {
    		if(daoSession != null){
    		daoSession.clear();
    		}
    	}
    	
    	return vCardsReq;		
    }

	/**
	 * Returns messages that match the text, grouped by conversation. A message matches when its
	 * body, to, from or participant contains the text, when any group member of its conversation
	 * has a matching first, last or display name, or when its participant's contact name matches.
	 * Empty text gives %%, which matches every non-null value, and SQLite's LIKE ignores ASCII
	 * case.
	 */
	@Override
	synchronized public  ArrayList<MessageBean> searchMessage(String message) {
		ArrayList<MessageBean> retList = null;
		try {
			openReadableDb();
			QueryBuilder<MessageBean> qm = daoSession.getMessageDao().queryBuilder();

			//message fields to search
			String selection1 = "BODY LIKE ? ";
			// TO and FROM are SQL keywords, so they must be bracket-quoted to be read as column
			// names.
			selection1 += "OR [TO] LIKE ? ";
			selection1 += "OR [FROM] LIKE ? ";
			selection1 += "OR PARTICIPANT LIKE ? ";
			String query1 = "MSG_ID IN (select MSG_ID from (" +
					"select * from MESSAGE where "+selection1+"))";

			//contact fields to search
			String selection2 = "FIRSTNAME LIKE ? ";
			selection2 += "OR LASTNAME LIKE ? ";
			selection2 += "OR DISPLAY_NAME LIKE ? ";

			String query2= "WINDOW_ID IN " +
					"(select CONV_ID from ("+
					"select * from GROUP_MSG_MEMBER where "+
					"MEMBER_ID IN (select CONTACT_ID from CONTACT where "+selection2+
					"))"+")";

			String query3 = "PARTICIPANT in (select CONTACT_ID from CONTACT where "+selection2+")";

			// GROUP BY WINDOW_ID keeps one row per conversation, and SQLite chooses which row of
			// each group is returned. ORDER BY then sorts those rows by their CREATED_TS, newest
			// first.
			String query = query1+ " OR " + query2 + " OR " + query3+ " group by WINDOW_ID order by CREATED_TS DESC";

			// one bound value per LIKE placeholder: 4 message fields, then 3 contact fields twice
			String pattern = "%" + message + "%";
			WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query,
					pattern, pattern, pattern, pattern,
					pattern, pattern, pattern,
					pattern, pattern, pattern);
			qm.where(qs);
			qm.build();
			List<MessageBean>list = qm.listLazy();
			if(list != null){
				retList = new ArrayList<MessageBean>(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
			retList = null;
		}
		finally {
			daoSession.clear();
		}

		return retList;
	}

	/**
	 * list() loads the rows eagerly, so the returned entities stay usable after clear(). Errors
	 * return null.
	 */
	synchronized public List<MessageBean> getRecentMessageList() {
		List<MessageBean> retList = null;

		try {
			openReadableDb();
			QueryBuilder<MessageBean> qm = daoSession.getMessageDao().queryBuilder();

			// The inner GROUP BY keeps the newest message id per conversation (SQLite takes the
			// bare column from the max() row), and the outer ORDER BY lists conversations newest first.
			String query = "MSG_ID IN (select MSG_ID from (select MSG_ID, max(CREATED_TS) from MESSAGE group by WINDOW_ID)) order by CREATED_TS DESC";
			WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query);
			qm.where(qs);
			retList = qm.list();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			daoSession.clear();
		}

		return retList;
	}

	//this method is used to get the list of Contact Ids present in message history, group conversations,
	//favorites and contact groups
	public List<String> getContactIdsInMessageHistory() {
		Cursor cursor = null;
		try {
			openReadableDb();

			// UNION removes duplicates across the three sources, so each id appears at most once.
			// Favorites and group members are stored by private id and are mapped to the contact's
			// IMP_ID here. Null or empty ids are skipped, and any error returns null rather than
			// an empty list.
			final String sql = "SELECT participant FROM message union select member_id from group_msg_member union select imp_id from contact " +
					"where private_id in (select contact_id from favorite union select  contact_private_id from group_member)";

			List<String> retList = new ArrayList<String>();
			cursor = daoMaster.getDatabase().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(0);
				if (!TextUtils.isEmpty(contactId)) {
					retList.add(contactId);
				}
			}
			return retList;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	@Override
	public void bulkInsertMessages(List<MessageBean> list, List<MessageBean> updateList){
		// Delegates with sendMessage false.
		bulkInsertMessages(list, updateList, false);
	}

	/**
	 * This method is used to update the read messages into the database.
	 *
	 * @param list
	 *            messages to be updated or inserted
	 * @param updateList
	 *            old messages which needs to be updated to read.
	 * @param sendMessage
	 *            currently not used
	 */
	@Override
	synchronized public void bulkInsertMessages(final List<MessageBean> list, final List<MessageBean> updateList, boolean sendMessage) {
		if (PreferenceUtil.getLastMessageHistorySync() == 0){
		}

		// The transaction body runs on the async session's worker thread, and the caller blocks on
		// waitForCompletion until it ends. The insert runs inside it, so waiting on this operation
		// waits for the insert too.
		AsyncOperation a =	asyncSession.runInTx(new Runnable() {
			@Override
			public void run() {
				try {
//					If a list of unread message has been specified in the request update the messages which were sent as unread so that i can be sent as read now. 
					if(updateList != null && updateList.size() > 0 )
					{
						StringBuilder sb = new StringBuilder();
						// Builds UPDATE MESSAGE SET <status column>=2 where <id column> in
						// ('id1','id2',); deleteCharAt then removes the trailing comma. For
						// example, ids a and b'c give in ('a','b''c').
						sb.append("UPDATE ").append("MESSAGE").append(" SET ").append(MessageDao.Properties.MsgStatus.columnName).append("=").append(2).append(" where ").append(MessageDao.Properties.MsgId.columnName).append(" in (");
						for (MessageBean messageBean : updateList) {
							// quotes inside the id are doubled for the SQL literal
							sb.append("'").append(String.valueOf(messageBean.getMsgId()).replace("'", "''")).append("',");
						}
						sb.deleteCharAt(sb.length() - 1);
						sb.append(");");
						daoMaster.getDatabase().execSQL(sb.toString());
						// The raw UPDATE bypasses the DAO, so cached entities are cleared to avoid
						// serving stale statuses.
						daoSession.clear();
					}
					if(list != null && list.size() > 0)
					{
						// Runs on the worker thread and returns at once, because the database must
						// already be open for asyncSession to exist.
						openWritableDb();
						
						// Rows that collide on the message key are overwritten rather than
						// duplicated.
						daoSession.getMessageDao().insertOrReplaceInTx(list);
					}
				} catch (Exception e) {
					// The error is logged inside the runnable, so the surrounding transaction
					// still commits whatever ran before it, and the caller sees no failure.
					Log.e(TAG, e.getMessage(), e);
				}
				finally {
					daoSession.clear();
				}
				
			}
		});

		// Blocks the caller, which holds this object's monitor, until the worker finishes.
		// asyncSession is used without opening first, so openWritableDb must already have run.
		a.waitForCompletion();
		Log.d(TAG, "Inserted bulk messages");

	}

	/**
	 * Writes only contact rows, in one transaction; numbers, details and addresses are left alone.
	 * The session must already be open.
	 */
	public void insertOrUpdateContact(List<Contact> contactList) {
		daoSession.getContactDao().insertOrReplaceInTx(contactList);
	}
	
	/**
	 * Writes the contact and its optional detail and address synchronously, then replaces its
	 * numbers. It deletes every CONTACT_NUMBER row for the contact id at once, but the new list is
	 * only queued on the async session, so those rows may land after this returns. The method
	 * never opens the database itself. Errors are logged with both ids and swallowed.
	 */
	@Override
	public void insertOrUpdateContact(Contact contact) {
		try {
			daoSession.insertOrReplace(contact);
			if (contact.getContactDetail() != null)
				daoSession.insertOrReplace(contact.getContactDetail());
			if (contact.getContactAddress() != null)
				daoSession.insertOrReplace(contact.getContactAddress());

	        StringBuilder stmtString = new StringBuilder();
	        stmtString.append("delete from ").append("CONTACT_NUMBER").append(" where "+ContactNumberDao.Properties.ContactId.columnName+"=?");
	
			database.execSQL(stmtString.toString(), new Object[] { contact.getContactId() });
		
			
			if (contact.getContactNumberList() != null) {				
				asyncSession.insertOrReplaceInTx(ContactNumber.class, contact.getContactNumberList());
		    }
		
		} catch (Exception e) {
			Log.e(TAG, "SyncIssue::insertOrUpdate Contact Id " +
					contact.getContactId() + "\t Private Id " + contact.getPrivateId(), e);
		}
		finally {
			daoSession.clear();
		}
	}
	
	/**
	 * Copies the jid into the contact id so that getVCard and getVCardRequest, which look up by
	 * CONTACT_ID, find this row. The write is queued and not waited for.
	 */
	@Override
	public void insertOrUpdateVCard(VCardBean vCardBean) {
	    vCardBean.setContactId(vCardBean.getJid());
	    asyncSession.insertOrReplace(vCardBean);
	  }
	
	/**
	 * Existing favorites are kept; rows that collide on a key are replaced. A null or empty list
	 * only clears the session. Otherwise the call blocks until the async transaction ends.
	 */
	@Override
	public void bulkInsertFavorites(List<FavoriteBean> list) {
		try {
			if (list != null && list.size() > 0) {
				openWritableDb();
				FavoriteBean[] favoriteBeanArray = new FavoriteBean[list.size()];
				AsyncOperation auth;
				auth = asyncSession.insertOrReplaceInTx(FavoriteBean.class, list.toArray(favoriteBeanArray) );
				auth.waitForCompletion();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			daoSession.clear();
		}
	}
	
	/**
	 * Full replace: the contact table is emptied even when the new list is null or empty. The
	 * contacts are written and waited for first. Numbers, details and addresses are then gathered
	 * from each contact, their tables are emptied, and each list is written in its own waited
	 * transaction. For example, two contacts with 3 and 1 numbers and one detail give 4 number
	 * rows, 1 detail row and no address rows. The first delete runs before openWritableDb, so the
	 * session must already be open.
	 */
	public void bulkInsertContacts(List<Contact> contactList) {
		try {
			deleteTableData(Contact.class);
			if (contactList != null && contactList.size() > 0) {
				openWritableDb();
				AsyncOperation asy= asyncSession.insertOrReplaceInTx(Contact.class, contactList);
				asy.waitForCompletion();
				List<ContactNumber> contactNumberList = new ArrayList<ContactNumber>();
				List<ContactDetails> contactDetailsList = new ArrayList<ContactDetails>();
				List<ContactAddress> contactAddressList = new ArrayList<ContactAddress>();
				
				for (Contact contact : contactList) {
					List<ContactNumber> numbers = contact.getContactNumberList();
					if (numbers != null) {
						contactNumberList.addAll(numbers);
					}
					
					ContactDetails details = contact.getContactDetail();
					if (details != null) {
						contactDetailsList.add(details);
					}
					
					ContactAddress address = contact.getContactAddress();
					if (address != null) {
						contactAddressList.add(address);
					}
				}
				deleteTableData(ContactNumber.class);
				deleteTableData(ContactDetails.class);
				deleteTableData(ContactAddress.class);

				
				
				AsyncOperation op = asyncSession.insertOrReplaceInTx(ContactNumber.class, contactNumberList);
				op.waitForCompletion();
				op = asyncSession.insertOrReplaceInTx(ContactDetails.class, contactDetailsList);
				op.waitForCompletion();
				op = asyncSession.insertOrReplaceInTx(ContactAddress.class, contactAddressList);
				op.waitForCompletion();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			daoSession.clear();
		}
	}
	
	/**
	 * Runs deleteAll synchronously on the DAO that greenDAO registered for cls.
	 */
	public void deleteTableData(Class<?> cls) {
		AbstractDao<?, ?> dao = daoSession.getDao(cls);
		if (dao != null)
			dao.deleteAll();
	}
	
	/**
	 * Replaces the group row, then inserts its member list in one transaction; member rows already
	 * stored for the group are left in place. The session must already be open.
	 */
	@Override
	public void insertOrUpdateGroup(Group group) {
		try {
			daoSession.getGroupDao().insertOrReplace(group);
			if (group.getGroupMemberList() != null)
				daoSession.getGroupMemberDao().insertInTx(group.getGroupMemberList());
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			daoSession.clear();
		}
	
	}
	
	/**
	 * Collects the MSG_ID of each row in the conversation whose status column is 4. The result is
	 * never null: a null id or an early error yields a request with an empty or partial list.
	 */
	public MessageListRequest getUnReadMessages(String conversationId) {
		List<MessageListRequest.MessageId> msgIds = new ArrayList<MessageListRequest.MessageId>();
		if(conversationId != null) {
			Cursor cursor = null;
			try {
				openReadableDb();
				String sql = "SELECT "+ MessageDao.Properties.MsgId.columnName + 
						" FROM MESSAGE" + 
						" WHERE " + MessageDao.Properties.WindowId.columnName + " = ?" + 
						" AND " + MessageDao.Properties.MsgStatus.columnName + " = 4";
				cursor = daoMaster.getDatabase().rawQuery(sql, new String[] { conversationId });
				while (cursor.moveToNext()) {
					msgIds.add(new MessageListRequest.MessageId(cursor.getString(0)));
				}
				
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		MessageListRequest msgList = new MessageListRequest();
		msgList.setMessages(msgIds);
		return msgList;
	}
    
	/**
	 * Sets the status column to 2 for one message and clears cached entities. It then dispatches a
	 * change with selfChange false to registered observers, using a URI built from a string
	 * resource.
	 */
	@Override
	public void updateMsgStatus(String msgId) {
		try{
			openWritableDb();
			String key = MessageDao.Properties.MsgStatus.columnName.toString();
			StringBuilder builder = new StringBuilder();
			builder.append("UPDATE ").append("MESSAGE").append(" SET ").append(key).append("=").append(2);
			builder.append(" where ").append(MessageDao.Properties.MsgId.columnName).append("=?");
			daoMaster.getDatabase().execSQL(builder.toString(), new Object[] { msgId });
			daoSession.clear();
			Uri uri = Uri.parse(context.getString(R.string.messagestatusupdate));
			dispatchChange(false, uri);
		}
		catch(Exception e)
		{
			Log.e(TAG,e.getMessage(),e);
		}
	}
	
	@Override
	public void updateMsgStatus(String conversationId,int msgStatus) {
		try{
			openWritableDb();
			String key = MessageDao.Properties.MsgStatus.columnName.toString();
			StringBuilder builder = new StringBuilder();
			builder.append("UPDATE ").append("MESSAGE").append(" SET ").append(key).append("=").append(msgStatus);
			// With a null conversation id no WHERE clause is added, so every message gets
			// msgStatus. Unlike the single-message overload, this one neither clears the session
			// nor notifies observers.
			if(conversationId!=null)
			builder.append(" where ").append(MessageDao.Properties.WindowId.columnName).append("=?");
			daoMaster.getDatabase().execSQL(builder.toString(),
					conversationId != null ? new Object[] { conversationId } : new Object[0]);	
		}
		catch(Exception e)
		{
			Log.e(TAG,e.getMessage(),e);
		}
	}

	/**
	 * Case-insensitive substring match on first name, last name or IMP_ID; for example, jo matches
	 * John and Majors. The ArrayList copy loads the rows before clear().
	 */
	@Override
	public List<Contact> findContacts(String searchStr) {

		List<Contact>retList = null;
		try {
			openReadableDb();
			QueryBuilder<Contact> qm = daoSession.getContactDao().queryBuilder();

			String query = "FIRSTNAME LIKE ? ";
			query += "OR LASTNAME LIKE ? ";
			query += "OR " +ContactDao.Properties.ImpId.columnName+" LIKE ?";

			String pattern = "%" + searchStr + "%";
			WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query, pattern, pattern, pattern);
			qm.where(qs);
			qm.build();
			
			List<Contact> list = qm.listLazy();
			if(list != null){
				retList = new ArrayList<Contact>(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
			retList = null;
		}
		finally {
			daoSession.clear();
		}
		return retList;
	}

	/**
	 * Tries three searches in turn, each only when the previous one found nothing: first name, id
	 * and number fields, then phone numbers, then addresses. Any error returns null.
	 */
	public List<Contact> findContactForNoJID(String searchStr) {

		List<Contact>retList = null;
		try {
			openReadableDb();
			QueryBuilder<Contact> qm = daoSession.getContactDao().queryBuilder();

			String query = "FIRSTNAME LIKE ?";
			query += " OR LASTNAME LIKE ?";
			query += " OR DISPLAY_NAME LIKE ?";
			query += " OR IMP_ID LIKE ?";
			query += " OR PRIMARY_NUMBER LIKE ?";

			String pattern = "%" + searchStr + "%";
			String exact = String.valueOf(searchStr);
			// Only the first and last name get % wildcards. Display name, IMP_ID and primary
			// number are bound to the bare text, so they match only a whole value (ignoring ASCII
			// case). For example, 42 becomes %42% for the names and 42 for the other three.
			WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query,
					pattern, pattern, exact, exact, exact);
			qm.where(qs);
			qm.build();
			retList = qm.listLazy();
			
			if(retList != null && retList.size() != 0){
				//Do nothing
			}else {
				retList = findContactUsingContactNumber(searchStr);
			}
			
			if(retList != null && retList.size() != 0){
				//Do nothing
			}else {
				retList = findContactUsingContactAddress(searchStr);
			}
			
			
			List<Contact> list = retList;
			if(list != null){
				retList = new ArrayList<Contact>(list);
			}
		} catch (Exception e) {
			e.printStackTrace();
			retList = null;
		}
		finally {
			daoSession.clear();			
		}
		return retList;
	
	}
	
	/**
	 * Selects contacts that have a number whose address matches the text under LIKE without added
	 * wildcards, so only the whole value matches. Returns null on error.
	 */
	public List<Contact> findContactUsingContactNumber(String searchStr) {
		List<Contact>retList = null;
		try {
			openReadableDb();
			QueryBuilder<Contact> qm = daoSession.getContactDao().queryBuilder();
			String query = ContactDao.Properties.ContactId.columnName + 
					" IN (select CONTACT_ID from CONTACT_NUMBER where ADDRESS LIKE ?)";
			WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query, String.valueOf(searchStr));
			qm.where(qs);
			retList = qm.listLazy();
			if (retList != null && retList.size() > 0) {
				Contact retValue = retList.get(0);
			}
			daoSession.clear();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			daoSession.clear();			
		}
		return retList;
	}
	
	public List<Contact> findContactUsingContactAddress(String searchStr) {
		List<Contact>retList = null;
		try {
			openReadableDb();
			QueryBuilder<Contact> qm = daoSession.getContactDao().queryBuilder();
			String query = ContactDao.Properties.ContactId.columnName + 
					" IN (select CONTACT_ID from CONTACT_ADDRESS where CITY LIKE ?";
			query += " OR CITY LIKE ?";
			query += " OR COUNTRY LIKE ?";
			query += " OR STREET1 LIKE ?";
			query += " OR STREET2 LIKE ?";
			query += " OR REGION LIKE ?)";
			
			String pattern = "%" + searchStr + "%";
			// Bindings in order: the bare text for the first CITY term, then %text% for the second
			// CITY term, COUNTRY, STREET1, STREET2 and REGION.
			WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query,
					String.valueOf(searchStr), pattern, pattern, pattern, pattern, pattern);
			qm.where(qs);
			retList = qm.listLazy();
			if (retList != null && retList.size() > 0) {
				Contact retValue = retList.get(0);
			}
			daoSession.clear();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			daoSession.clear();			
		}
		return retList;
	}
	
	
	/**
	 * Returns every group sorted by GroupSequence ascending, copied into an ArrayList; errors give
	 * null.
	 */
	@Override
	public List<Group> getGroupList() {
	       List<Group> retList = null;
	       try {
	           openReadableDb();
	           QueryBuilder<Group> qm = daoSession.getGroupDao().queryBuilder();
	           List<Group> list =  qm.orderAsc(GroupDao.Properties.GroupSequence).listLazy();
				if(list != null){
					retList = new ArrayList<Group>(list);
				}
	       } catch (Exception e) {
	    	   e.printStackTrace();
	    	   retList = null;
	       }
	       finally {
	    	   daoSession.clear();
	       }
	       return retList;
    }
	
	/**
	 * Matches the group id as a double-quoted literal and keeps the sequence order. The lazy list
	 * itself is returned.
	 */
	public List<Group> getGroupById(String id) {
	       List<Group> retList = null;
	       try {
	           openReadableDb();
	           QueryBuilder<Group> qm = daoSession.getGroupDao().queryBuilder();
	           String query = GroupDao.Properties.GroupId.columnName + "=" + getDBValue(id);
	           WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query);
	           qm.where(qs);
	           retList = qm.orderAsc(GroupDao.Properties.GroupSequence).listLazy();
	       } catch (Exception e) {
	    	   e.printStackTrace();
	    	   retList = null;
	       }
	       finally {
	    	   daoSession.clear();
	       }
	       return retList;
   }
	
	public List<Contact> getFavorites() {
	       List<Contact> retList = null;
	       try {
	           openReadableDb();
	           QueryBuilder<Contact> qm = daoSession.getContactDao().queryBuilder();
	           // T is the alias greenDAO gives the queried table in its generated SELECT, so the
	           // correlated subquery sorts each favorite contact by its smallest
	           // FAVORITE_SEQUENCE.
	           String query = "PRIVATE_ID IN (select CONTACT_ID from FAVORITE) ORDER BY (select min(F.FAVORITE_SEQUENCE) from FAVORITE F where F.CONTACT_ID = T.PRIVATE_ID) ASC";
	           WhereCondition.StringCondition qs = new WhereCondition.StringCondition(query);
	           qm.where(qs);
	           retList = qm.list();
	       } catch (Exception e) {
	    	   e.printStackTrace();
	    	   retList = null;
	       }
	       finally {
	    	   daoSession.clear();
	       }
	       return retList;
	}


	/**
	 * This method is used to get the total messages present for a conversation
	 * in messages
	 * 
	 * @param conversationId
	 *            conversation id
	 * @return int count.
	 */
	public int getTotalMessageCount(String conversationId) {
		int i = 0;
		try {
			openReadableDb();
			final String sql = "SELECT COUNT(*) FROM MESSAGE WHERE " + MessageDao.Properties.WindowId.columnName + " = ?";

			// String.valueOf turns a null id into the text null, which is then matched literally.
			// Errors leave the count at 0.
			Cursor cur = daoMaster.getDatabase().rawQuery(sql, new String[] { String.valueOf(conversationId) });

			if (cur.moveToNext()) {
				i = cur.getInt(0);
			}
			cur.close();
		} catch (Exception ex) {
			Log.e(TAG, "Exception in getUnreadMessageCount", ex);
		}

		Log.d(TAG, "DatabaseManager.getTotalMessageCount: " + i);
		return i;
	}

	/**
	 * This method is used to get the unread messages present for a conversation
	 * in messages
	 * 
	 * @param conversationId
	 *            conversation id
	 * @return int count.
	 */
	public int getUnreadMessageCount(String conversationId) {
		int i = 0;
		try {
			openReadableDb();
			final String sql = "SELECT COUNT(*) FROM MESSAGE WHERE " + MessageDao.Properties.WindowId.columnName + " = ?"
					+ " AND " + MessageDao.Properties.MsgStatus.columnName + " = 4";

			Cursor cur = daoMaster.getDatabase().rawQuery(sql, new String[] { String.valueOf(conversationId) });

			if (cur.moveToNext()) {
				i = cur.getInt(0);
			}
			cur.close();
		} catch (Exception ex) {
			Log.e(TAG, "Exception in getUnreadMessageCount", ex);
		}

		Log.d(TAG, "DatabaseManager.getUnreadMessageCount, Conversation ID: " + conversationId + " : Count = " + i);
		return i;
	}
	
	/**
	 * This method is used to get the number of conversations with unread messages
	 * 
	 * @return int count.
	 */
	public int getUnreadMessageThreadCount() {
		int i = 0;
		try {
			openReadableDb();
			// The inner GROUP BY leaves one row per conversation that has at least one status-4
			// message, so the outer COUNT gives conversations, not messages. For example, 3 such
			// messages spread over 2 conversations give 2.
			final String sql = "SELECT COUNT(*) FROM (SELECT * FROM MESSAGE" +
					" WHERE " + MessageDao.Properties.MsgStatus.columnName + " = 4" +	" group by "+ MessageDao.Properties.WindowId.columnName + ")";

			Cursor cur = daoMaster.getDatabase().rawQuery(sql, null);

			if (cur.moveToNext()) {
				i = cur.getInt(0);
			}
			cur.close();
		} catch (Exception ex) {
			Log.e(TAG, "Exception in getUnreadMessageCount", ex);
		}

		Log.d(TAG, "DatabaseManager.getUnreadMessageThreadCount: " + i);
		return i;
	}

	/**
	 * Counts status-4 messages across all conversations; 0 on error.
	 */
	public int getUnreadMessageCount() {
		int i = 0;
		try {
			openReadableDb();
			final String sql = "SELECT COUNT(*) FROM MESSAGE" + 
					" WHERE " + MessageDao.Properties.MsgStatus.columnName + " = 4";

			Cursor cur = daoMaster.getDatabase().rawQuery(sql, null);

			if (cur.moveToNext()) {
				i = cur.getInt(0);
			}
			cur.close();
		} catch (Exception ex) {
			Log.e(TAG, "Exception in getUnreadMessageCount", ex);
		}

		return i;
	}

	/**
	 * Maps the IMP_ID to the contact's private id and returns true as soon as FAVORITE holds one
	 * matching row. A null id returns false without touching the database.
	 */
	public boolean isFavorite(String contactId) {
		boolean isFavorite = false;

		try {
			if (contactId != null) {
				openReadableDb();

				String sql = "SELECT " + FavoriteDao.Properties.ContactId.columnName + " FROM FAVORITE WHERE " + FavoriteDao.Properties.ContactId.columnName + " in (SELECT "+ ContactDao.Properties.PrivateId.columnName + " FROM CONTACT where "+ContactDao.Properties.ImpId.columnName+ " = ?)";
				Cursor cursor = daoMaster.getDatabase().rawQuery(sql, new String[] { contactId });
				isFavorite = (cursor.moveToNext());
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isFavorite;
	}
	
	/**
	 * Same check keyed directly by private id. The subquery also requires a CONTACT row with that
	 * id, so a favorite whose contact is absent reports false.
	 */
	public boolean isFavoriteWithPrivateId(String privateId) {
		boolean isFavorite = false;

		try {
			if (privateId != null) {
				openReadableDb();

				String sql = "SELECT " + FavoriteDao.Properties.ContactId.columnName + " FROM FAVORITE WHERE " + FavoriteDao.Properties.ContactId.columnName + " in (SELECT "+ ContactDao.Properties.PrivateId.columnName + " FROM CONTACT where "+ContactDao.Properties.PrivateId.columnName+ " = ?)";
				Cursor cursor = daoMaster.getDatabase().rawQuery(sql, new String[] { privateId });
				isFavorite = (cursor.moveToNext());
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isFavorite;
	}

	/**
	 * Resolves the jid to the contact's private id and stores it with the current favorite count
	 * as its sequence, so it sorts last: with 3 favorites the new one gets 3. A jid with no
	 * contact throws on getPrivateId; that is caught and returns false.
	 */
	public boolean addToFavorite(String jid) {

		try {
			if (jid != null) {
				Contact contactBean = findContactByContactId(jid);
				openWritableDb();
				FavoriteBean favoriteBean = new FavoriteBean();
				favoriteBean.setContactId(contactBean.getPrivateId());
				// Runs after openWritableDb because getFavoriteCount uses daoMaster without
				// opening.
				favoriteBean.setFavoriteSequence(getFavoriteCount());
				daoSession.getFavoriteDao().insert(favoriteBean);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			daoSession.clear();
		}

	}
	
	/**
	 * Same as addToFavorite, but takes the private id directly; an empty id returns false.
	 */
	public boolean addToFavoriteUsingContactId(String contactId) {

		try {
			if (TextUtils.isEmpty(contactId)) {
				return false;
			}
			openWritableDb();
			FavoriteBean favoriteBean = new FavoriteBean();
			favoriteBean.setContactId(contactId);
			favoriteBean.setFavoriteSequence(getFavoriteCount());
			daoSession.getFavoriteDao().insert(favoriteBean);
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			daoSession.clear();
		}

	}

	/**
	 * Returns 0 when the query fails. The caller must already have opened the database.
	 */
	private int getFavoriteCount() {
		int favoriteSequence = 0;
		Cursor cursor = null;
		try {
			String sql = "select count(*) from FAVORITE";
			cursor = daoMaster.getDatabase().rawQuery(sql, null);
			if (cursor.moveToNext()) {
				favoriteSequence = cursor.getInt(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return favoriteSequence;
	}

	/**
	 * Resolves the jid to the private id and deletes through a bean holding only that id, so the
	 * delete works only if the private id is the favorite's key.
	 */
	public boolean removeFromFavorite(String jid) {

		try {
			if (TextUtils.isEmpty(jid)) {
				return false;
			}
			Contact contactBean = findContactByContactId(jid);
			openWritableDb();
			FavoriteBean favoriteBean = new FavoriteBean();
			favoriteBean.setContactId(contactBean.getPrivateId());
			daoSession.getFavoriteDao().delete(favoriteBean);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			daoSession.clear();
		}

	}
	
	/**
	 * Deletes the favorite keyed by the given private id; an empty id returns false.
	 */
	public boolean removeFromFavoriteUsingContactId(String contactId) {

		try {
			if (TextUtils.isEmpty(contactId)) {
				return false;
			}
			openWritableDb();
			FavoriteBean favoriteBean = new FavoriteBean();
			favoriteBean.setContactId(contactId);
			daoSession.getFavoriteDao().delete(favoriteBean);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			daoSession.clear();
		}

	}
	
	/**
	 * Writes each group separately, and each one catches its own error, so a failing group does
	 * not stop the rest. A null list does nothing.
	 */
	@Override
	public void insertOrUpdateGroup(List<Group> groupList) {
		if(groupList != null){
			for (Group group : groupList) {
				insertOrUpdateGroup(group);
			}
		}
	}
	
	/**
	 * Example: ("INSERT INTO ", "T1", {A, B, C}, "B", "7") gives INSERT INTO "T1" ("A","B","C")
	 * VALUES (?,7,?). replaceValue goes in as raw SQL text, so values bound later must skip that
	 * column.
	 */
	public static String createSqlInsert(String insertInto, String tablename,
		    final String[] columns, String columnToReplace, String replaceValue) {
		    
		StringBuilder stringbuilder = new StringBuilder(insertInto);
		stringbuilder.append('\"').append(tablename).append('\"')
				.append(" (");
		SqlUtils.appendColumns(stringbuilder, columns);
		stringbuilder.append(") VALUES (");
		DatabaseManager.appendPlaceholders(stringbuilder, columns, columnToReplace, replaceValue);
		stringbuilder.append(')');
		return stringbuilder.toString();
		
	}
	
	/**
	 * Appends "?" placeholders for the columns, writing replaceValue
	 * directly for the column named columnName.
	 */
	public static StringBuilder appendPlaceholders(StringBuilder stringbuilder, final String[] columns, String columnName, String replaceValue) {
		for (int i = 0; i < columns.length; i++) {
			// Only the last column omits the trailing comma. Names compare case-insensitively, so
			// every column equal to columnName gets replaceValue. An empty array appends nothing.
			if (i<columns.length-1)
			{
				if(columns[i].equalsIgnoreCase(columnName))
				{
					stringbuilder.append(replaceValue +",");
					
				}
				else{
				stringbuilder.append("?,");
				}
			}
			else{
					
				if(columns[i].equalsIgnoreCase(columnName))
			{
				stringbuilder.append(replaceValue);
				
			}
			else{
			stringbuilder.append('?');
			}
			}
		}
		return stringbuilder;
	}

	/**
	 * The write is queued and not waited for, so clear() runs right after queueing, before the
	 * write itself.
	 */
	@Override
	public void insertOrUpdateGroupMsgMember(GroupMsgMember groupMsgMember) {
		try {
			asyncSession.insertOrReplace(groupMsgMember);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			daoSession.clear();
		}
		
	}
	
	/**
	 * Plain insert with no open call and no error handling, so the session must already be open.
	 */
	public void addGroup(Group group) {
		daoSession.getGroupDao().insert(group);
	}
	
	/**
	 * Deletes by the group's key and clears the cache; GROUP_MEMBER rows for the group stay.
	 */
	public void deleteGroup(Group group) {
		openWritableDb();
		daoSession.getGroupDao().delete(group);
		daoSession.clear();
		
	}
	
	public void addContactToGroup(GroupMember groupMember) {
		openWritableDb();
		daoSession.getGroupMemberDao().insert(groupMember);
		daoSession.clear();
	}
	
	/**
	 * Removes every membership of the group while leaving the group row.
	 */
	public void deleteAllContactsFromGroup(String group_id) {
		openWritableDb();
		
		String query = "Delete from GROUP_MEMBER where "+ GroupMemberDao.Properties.GroupId.columnName+" = ?;";
		daoSession.getDatabase().execSQL(query, new Object[] { group_id });
		daoSession.clear();
	}
	
	/**
	 * Rows that collide on a membership key are replaced.
	 */
	public void insertGroupMembers(List<GroupMember> groupMembers){
		openWritableDb();
		daoSession.getGroupMemberDao().insertOrReplaceInTx(groupMembers);
		daoSession.clear();
	}

	/**
	 * GROUP is quoted because it is an SQL keyword. The inner select names the GROUP_MEMBER column
	 * through GroupDao's group-id property, so both tables must share that column name. Errors
	 * return null.
	 */
	public List<Group> getGroupsForContact(String privateId) {
		Cursor cursor = null;
		try {
			openReadableDb();
			final String sql = "SELECT * FROM \"GROUP\" where "+ GroupDao.Properties.GroupId.columnName +" in (select "+GroupDao.Properties.GroupId.columnName + " from GROUP_MEMBER"
					+" where "+ GroupMemberDao.Properties.ContactPrivateId.columnName+ "=?)";

			cursor = daoMaster.getDatabase().rawQuery(sql, new String[] { String.valueOf(privateId) });

			List<Group> retList = new ArrayList<Group>();

			while (cursor.moveToNext()) {
				Group group = new Group();
				// Reads by position, so this depends on the GROUP table's column order being id,
				// name, sequence.
				group.setGroupId(cursor.getString(0));
				group.setGroupName(cursor.getString(1));
				group.setGroupSequence(cursor.getInt(2));
				retList.add(group);
			}

			return retList;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}
	
	/**
	 * This method deletes a conversation from the messages table
	 * using the conversation id. All the messages related to this
	 * conversation are deleted.
	 * 
	 * @param conversationId conversation id
	 * @return boolean delete status.
	 */
	synchronized public boolean deleteByConversationId(String conversationId) {
		boolean status = false;

		if (TextUtils.isEmpty(conversationId)) {
			return false;
		}

		try {
			openReadableDb();
			QueryBuilder<MessageBean> qm = daoSession.getMessageDao().queryBuilder();

			// Deletes every message of the conversation. The method returns true whenever the
			// statement runs, even if no row matched.
			String query = "DELETE FROM MESSAGE WHERE WINDOW_ID IN ("+ getDBValue(conversationId)	+ ")";
			
			daoSession.getDatabase().execSQL(query);
			daoSession.clear();
			status = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Uses greenDAO's IN condition on CONTACT_ID. The session must already be open; errors return
	 * null.
	 */
	public List<Contact> getContactsFromDB(List<String> jid) {
		List<Contact> list = null;
		try {
		QueryBuilder<Contact> qm = daoSession.getContactDao().queryBuilder();
		list = qm.where(ContactDao.Properties.ContactId.in(jid)).list();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
    			
		return list;
	}

	/**
	 * Throws NullPointerException when no session is open.
	 */
	@Override
	public Database getDatabase() {
		return this.daoSession.getDatabase();
	}

	/**
	 * This method is used to create a temporary DB of the main DB.
	 * @return
	 */
	@Override
	public DatabaseManager createTemporaryDB() {
		// Uses the no-argument constructor and fills in by hand what the main constructor would:
		// context, the fixed name copy.db, the helper and the operation list. The current file is
		// copied over any existing copy.db before the new helper opens it. originalDBName records
		// where restoreDatabase must copy back, and the copy is opened before returning.
		DatabaseManager tempDBManager = new DatabaseManager();
		
		tempDBManager.context = context;
		
		tempDBManager.mDBName = "copy.db";
		
		copyDatabase(mDBName, tempDBManager.mDBName, false);
		tempDBManager.originalDBName = mDBName;
		
		tempDBManager.mHelper = new DaoMaster.DevOpenHelper(context, tempDBManager.mDBName, null);
		
		tempDBManager.completedOperations = new CopyOnWriteArrayList<AsyncOperation>();
		tempDBManager.openWritableDb();
		return tempDBManager;
	}


    /*
     * Copies one database file over another, optionally deleting the source file.
     */
    public void copyDatabase( String sourceDB, String destDB, boolean deleteSrcFile){
        // Both names resolve to files in the app's database directory.
        try {
        	String currentDBPath = context.getDatabasePath(sourceDB).getAbsolutePath();
        	String backupDBPath = context.getDatabasePath(destDB).getAbsolutePath();

            File currentDB = new File(currentDBPath);
            File backupDB = new File(backupDBPath);

            // The destination is deleted first, so a missing source leaves no destination file at
            // all.
            if(backupDB.exists()){
            	backupDB.delete();
            }
            
            if (currentDB.exists()) {
                FileChannel src = new FileInputStream(currentDB).getChannel();
                try {
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    try {
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        dst.close();
                    }
                } finally {
                    src.close();
                }
                // The source is removed only after both channels have closed. Errors anywhere are
                // logged and swallowed.
                if(deleteSrcFile){
                	currentDB.delete();
                }
            }
        } catch (Exception e) {
        	Log.e(TAG, e.getMessage(), e);
        }
        
        
    }
    
    /**
     * Intended for a manager made by createTemporaryDB, since it copies mDBName back over
     * originalDBName and deletes the copy. Both managers are closed first so no open connection
     * holds either file while it is overwritten.
     */
    public void restoreDatabase() {
    	Log.d(TAG, "Restoring Database...");
    	// The lock is released after the try block, so it is reached both on success and when an
    	// exception is caught inside.
    	Utils.lock.writeLock().lock();
		try {
			DatabaseManager dataManager = ((IrisApp)context.getApplicationContext()).getDatabaseManager();
			
			dataManager.closeDbConnections();
			closeDbConnections();
			copyDatabase(this.mDBName, originalDBName, true);
            ((IrisApp)context.getApplicationContext()).destroyDBInstance();
			
            // The cached contacts were read from the file that was just replaced, so they are
            // dropped before the app's manager is fetched again and opened.
            ContactsManager.getInstance().clearCachedContacts();
			
			((IrisApp)context.getApplicationContext()).getDatabaseManager().openWritableDb();
			Log.d(TAG, "Restoring Database Successful");
		        	
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		             
		}
		
		Utils.lock.writeLock().unlock();
		
    }
    
    /*Location history*/
	public boolean setLocation(LocationBean location) {
		if(location == null )
			return false;
		
		openWritableDb();
		// The fresh timestamp moves a re-saved location to the top of getRecentLocationList, which
		// sorts newest first.
		location.setLastusedTS(System.currentTimeMillis());
		daoSession.getLocationDao().insertOrReplace(location);
		daoSession.clear();
		return true;
	}
	
	/**
	 * Deletes by the location's key; a null location returns false.
	 */
	public boolean deleteLocation(LocationBean location) {
		if(location == null )
			return false;
		
		openWritableDb();
		daoSession.getLocationDao().delete(location);
		daoSession.clear();
		return true;
	}
	
	/**
	 * Expects the newest location at index 0 of a list the caller keeps, and changes that list in
	 * place.
	 */
	public List<LocationBean> addLocation(List<LocationBean> list, int maxElement)
	{
		if(list == null)
			return null;
		
		openWritableDb();
		// Trims at most one entry per call: with maxElement 5 and 6 entries, the last entry is
		// deleted from the table and from the list, leaving 5.
		if(list.size() > maxElement)
		{
			LocationBean deleteLocationBean = list.get(list.size()-1);
			daoSession.getLocationDao().delete(deleteLocationBean);
			list.remove(list.size() -1);
		}
		
		LocationBean addedLocationBean = list.get(0);
		addedLocationBean.setLastusedTS(System.currentTimeMillis());
		daoSession.getLocationDao().insert(addedLocationBean);
		daoSession.clear();
		
		return list;
	}
	
	/**
	 * Returns every stored location, most recently used first; errors give null.
	 */
	public List<LocationBean> getRecentLocationList() {
		List<LocationBean> retList = null;

		try {
			openReadableDb();
			QueryBuilder<LocationBean> qm = daoSession.getLocationDao().queryBuilder();
			retList = qm.orderDesc(LocationDao.Properties.LastusedTS).list();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			daoSession.clear();
		}

		return retList;
	}
	/*End of location history*/
}
