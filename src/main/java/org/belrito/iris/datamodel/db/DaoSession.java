/*
 * Holds one set of DAOs bound to a single database and one identity-scope choice. The constructor
 * copies each DAO's config from the master's map, gives the copy its own identity scope, builds
 * the DAO on it, and registers the DAO under its entity class so generic session calls such as
 * insert or load can find it. Because the configs are copies, entities cached in one session are
 * not seen by another session built from the same master.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.FavoriteBean;
import com.belrito.android.umslibrary.model.VCardBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session config copies; each carries the identity scope its DAO caches entities in, and
     * clear reaches those scopes through these fields.
     */
    private final DaoConfig contactDaoConfig;
    private final DaoConfig contactAddressDaoConfig;
    private final DaoConfig contactDetailsDaoConfig;
    private final DaoConfig contactNumberDaoConfig;
    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig groupMemberDaoConfig;
    private final DaoConfig groupMsgMemberDaoConfig;
    private final DaoConfig locationDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig vCardDaoConfig;

    /**
     * One DAO per table, created once per session; the getters below always return these same
     * instances.
     */
    private final ContactDao contactDao;
    private final ContactAddressDao contactAddressDao;
    private final ContactDetailsDao contactDetailsDao;
    private final ContactNumberDao contactNumberDao;
    private final FavoriteDao favoriteDao;
    private final GroupDao groupDao;
    private final GroupMemberDao groupMemberDao;
    private final GroupMsgMemberDao groupMsgMemberDao;
    private final LocationDao locationDao;
    private final MessageDao messageDao;
    private final VCardDao vCardDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone leaves the master's config untouched, so every session starts with its own
        // scope; initIdentityScope then makes a cache for IdentityScopeType.Session and none for
        // IdentityScopeType.None. A DAO class that DaoMaster did not register has no map entry, so
        // get returns null and the clone call fails.
        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        contactAddressDaoConfig = daoConfigMap.get(ContactAddressDao.class).clone();
        contactAddressDaoConfig.initIdentityScope(type);

        contactDetailsDaoConfig = daoConfigMap.get(ContactDetailsDao.class).clone();
        contactDetailsDaoConfig.initIdentityScope(type);

        contactNumberDaoConfig = daoConfigMap.get(ContactNumberDao.class).clone();
        contactNumberDaoConfig.initIdentityScope(type);

        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteDaoConfig.initIdentityScope(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.initIdentityScope(type);

        groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberDaoConfig.initIdentityScope(type);

        groupMsgMemberDaoConfig = daoConfigMap.get(GroupMsgMemberDao.class).clone();
        groupMsgMemberDaoConfig.initIdentityScope(type);

        locationDaoConfig = daoConfigMap.get(LocationDao.class).clone();
        locationDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        vCardDaoConfig = daoConfigMap.get(VCardDao.class).clone();
        vCardDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config is ready, and each receives this session so it
        // can hand it to the entities it loads, which GroupDao and GroupMemberDao do for lazy
        // relations.
        contactDao = new ContactDao(contactDaoConfig, this);
        contactAddressDao = new ContactAddressDao(contactAddressDaoConfig, this);
        contactDetailsDao = new ContactDetailsDao(contactDetailsDaoConfig, this);
        contactNumberDao = new ContactNumberDao(contactNumberDaoConfig, this);
        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);
        groupMsgMemberDao = new GroupMsgMemberDao(groupMsgMemberDaoConfig, this);
        locationDao = new LocationDao(locationDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        vCardDao = new VCardDao(vCardDaoConfig, this);

        // Keys are the entity classes each DAO reads and writes, so passing, for example, a
        // FavoriteBean to a session-level insert routes it to favoriteDao.
        registerDao(Contact.class, contactDao);
        registerDao(ContactAddress.class, contactAddressDao);
        registerDao(ContactDetails.class, contactDetailsDao);
        registerDao(ContactNumber.class, contactNumberDao);
        registerDao(FavoriteBean.class, favoriteDao);
        registerDao(Group.class, groupDao);
        registerDao(GroupMember.class, groupMemberDao);
        registerDao(GroupMsgMember.class, groupMsgMemberDao);
        registerDao(LocationBean.class, locationDao);
        registerDao(MessageBean.class, messageDao);
        registerDao(VCardBean.class, vCardDao);
    }
    
    /** Empties every identity scope, so the next query reads fresh entities from the database. */
    public void clear() {
        // Only memory caches are emptied; no row is deleted, and entities already handed out keep
        // their field values.
        contactDaoConfig.clearIdentityScope();
        contactAddressDaoConfig.clearIdentityScope();
        contactDetailsDaoConfig.clearIdentityScope();
        contactNumberDaoConfig.clearIdentityScope();
        favoriteDaoConfig.clearIdentityScope();
        groupDaoConfig.clearIdentityScope();
        groupMemberDaoConfig.clearIdentityScope();
        groupMsgMemberDaoConfig.clearIdentityScope();
        locationDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        vCardDaoConfig.clearIdentityScope();
    }

    /**
     * The returned DAO shares this session's identity scope, so entities loaded through it are
     * cached alongside those loaded by other calls on this session.
     */
    public ContactDao getContactDao() {
        return contactDao;
    }

    public ContactAddressDao getContactAddressDao() {
        return contactAddressDao;
    }

    public ContactDetailsDao getContactDetailsDao() {
        return contactDetailsDao;
    }

    public ContactNumberDao getContactNumberDao() {
        return contactNumberDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GroupMsgMemberDao getGroupMsgMemberDao() {
        return groupMsgMemberDao;
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public VCardDao getVCardDao() {
        return vCardDao;
    }

}
