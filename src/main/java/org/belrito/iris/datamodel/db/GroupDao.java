/*
 * Maps Group objects to rows of the quoted GROUP table, keyed by a required text group id.
 * bindValues fills the three statement parameters, and the readEntity methods rebuild groups from
 * cursor columns. attachEntity hands each group that greenDAO attaches the DaoSession this DAO was
 * built with. Group needs that session to load its members lazily through GroupMemberDao.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GROUP". The name is an SQL keyword, so every statement quotes it; raw SQL that
 * reads SELECT * from it relies on the column order GROUP_ID, GROUP_NAME, GROUP_SEQUENCE.
 */
public class GroupDao extends AbstractDao<Group, String> {

    public static final String TABLENAME = "GROUP";

    /**
     * Properties of entity Group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property GroupId = new Property(0, String.class, "groupId", true, "GROUP_ID");
        public final static Property GroupName = new Property(1, String.class, "groupName", false, "GROUP_NAME");
        public final static Property GroupSequence = new Property(2, Integer.class, "groupSequence", false, "GROUP_SEQUENCE");
    }

    /**
     * Stays null when the single-argument constructor is used; groups attached by such a DAO get
     * no session, and asking them for members throws the detached DaoException.
     */
    private DaoSession daoSession;


    public GroupDao(DaoConfig config) {
        super(config);
    }
    
    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP\" (" + //
                "\"GROUP_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: groupId
                "\"GROUP_NAME\" TEXT," + // 1: groupName
                "\"GROUP_SEQUENCE\" INTEGER);"); // 2: groupSequence
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Group entity) {
        // Parameters 1 to 3 follow the column order in createTable. After clearBindings, a null
        // name or sequence leaves its parameter unbound, so for new Group("g1", null, 3) the row
        // stores GROUP_NAME as NULL and GROUP_SEQUENCE as 3.
        stmt.clearBindings();
        // groupId is bound unchecked and must be non-null, because its column is the NOT NULL
        // primary key.
        stmt.bindString(1, entity.getGroupId());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Integer groupSequence = entity.getGroupSequence();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Group entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getGroupId());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Integer groupSequence = entity.getGroupSequence();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    @Override
    protected final void attachEntity(Group entity) {
        // Runs for each entity greenDAO attaches, such as the rows this DAO loads, so those groups
        // can resolve their member list; a group built with new stays detached until this is
        // called for it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Group readEntity(Cursor cursor, int offset) {
        // getString on column 0 assumes a non-null id, which the NOT NULL key guarantees for rows
        // from this table.
        Group entity = new Group( //
            cursor.getString(offset + 0), // groupId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // groupSequence
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Group entity, int offset) {
        entity.setGroupId(cursor.getString(offset + 0));
        entity.setGroupName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroupSequence(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Group entity, long rowId) {
        // The key is the group id supplied by the caller; rowId is not used.
        return entity.getGroupId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Group entity) {
        if(entity != null) {
            return entity.getGroupId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Group entity) {
        // Throws for any group; the key is never assigned by the database, so greenDAO offers no
        // has-key check for it.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
