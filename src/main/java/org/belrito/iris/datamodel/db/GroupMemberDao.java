/*
 * Maps GroupMember rows of the GROUP_MEMBER table, each linking a group id to a contact private id
 * under an autoincrement uid. An insert that leaves uid null lets SQLite pick it, and
 * updateKeyAfterInsert copies the value back into the entity. Loaded members receive this DAO's
 * DaoSession. _queryGroup_GroupMemberList serves Group's lazy member list with one shared query,
 * run once per group id.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "GROUP_MEMBER".
 */
public class GroupMemberDao extends AbstractDao<GroupMember, Long> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The entity keeps uid as an Integer, but greenDAO treats any integer key as a row id and
         * keeps it in a long identity scope, so the DAO's key type is Long.
         */
        public final static Property Uid = new Property(0, Integer.class, "uid", true, "UID");
        /**
         * Plain text column with no constraint; a group's member list is every row whose GROUP_ID
         * equals that group's id.
         */
        public final static Property GroupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
        public final static Property ContactPrivateId = new Property(2, String.class, "contactPrivateId", false, "CONTACT_PRIVATE_ID");
    }

    /**
     * Same role as in GroupDao: null when the DAO is built without a session, which leaves
     * attached members without one.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use and then shared, guarded by this DAO's monitor.
     */
    private Query<GroupMember> group_GroupMemberListQuery;

    public GroupMemberDao(DaoConfig config) {
        super(config);
    }
    
    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out uids that are not reused after rows are deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" + //
                "\"UID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: uid
                "\"GROUP_ID\" TEXT," + // 1: groupId
                "\"CONTACT_PRIVATE_ID\" TEXT);"); // 2: contactPrivateId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_MEMBER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMember entity) {
        stmt.clearBindings();
 
        // A null uid leaves parameter 1 unbound after clearBindings, so the insert stores NULL in
        // the INTEGER PRIMARY KEY and SQLite assigns the next uid.
        Integer uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
 
        String contactPrivateId = entity.getContactPrivateId();
        if (contactPrivateId != null) {
            stmt.bindString(3, contactPrivateId);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupMember entity) {
        stmt.clearBindings();
 
        Integer uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
 
        String contactPrivateId = entity.getContactPrivateId();
        if (contactPrivateId != null) {
            stmt.bindString(3, contactPrivateId);
        }
    }

    @Override
    protected final void attachEntity(GroupMember entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is a Long to match the identity scope, while readEntity gives the entity the
        // same column as an Integer.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupMember readEntity(Cursor cursor, int offset) {
        GroupMember entity = new GroupMember( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // uid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // contactPrivateId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContactPrivateId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(GroupMember entity, long rowId) {
        // The entity gets the row id as an int, while the identity scope is keyed by the long
        // value; for row id 42 the uid becomes 42 and the key is 42L.
        entity.setUid((int) rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GroupMember entity) {
        // Returns null until a uid is set, for example before the first insert.
        if(entity != null && entity.getUid() != null) {
            return entity.getUid().longValue();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(GroupMember entity) {
        // Unlike the text-keyed DAOs, members can lack a key, and a null uid counts as none; the
        // entity itself must be non-null, since getUid is called on it directly.
        return entity.getUid() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "groupMemberList" to-many relationship of Group. */
    public List<GroupMember> _queryGroup_GroupMemberList(String groupId) {
        // The null check and the build run under the lock, so two threads arriving together build
        // the query only once.
        synchronized (this) {
            if (group_GroupMemberListQuery == null) {
                QueryBuilder<GroupMember> queryBuilder = queryBuilder();
                // The null only reserves parameter 0; each call sets the real group id below.
                queryBuilder.where(Properties.GroupId.eq(null));
                group_GroupMemberListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy of the query, so setting the parameter
        // here does not change the group id another thread's copy is using.
        Query<GroupMember> query = group_GroupMemberListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }

}
