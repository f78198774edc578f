/*
 * Ties the eleven table DAOs into one schema at version 1. Static helpers create or drop every
 * table, the constructor registers each DAO class so the base master holds a config per DAO, and
 * newSession builds a DaoSession from those configs. OpenHelper creates all tables when the
 * database file is first made, and DevOpenHelper wipes and rebuilds them when the stored version
 * is older. The create, drop and register lists must name the same DAOs: a DAO missing from
 * registration has no config, and DaoSession's lookup for it returns null.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper; raising it sends an existing database through onUpgrade the next
     * time it is opened.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true each statement gets IF NOT EXISTS, so calling this on a database
        // that already has the tables does nothing instead of failing; OpenHelper passes false
        // because a new file has no tables.
        ContactDao.createTable(db, ifNotExists);
        ContactAddressDao.createTable(db, ifNotExists);
        ContactDetailsDao.createTable(db, ifNotExists);
        ContactNumberDao.createTable(db, ifNotExists);
        FavoriteDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GroupMsgMemberDao.createTable(db, ifNotExists);
        LocationDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        VCardDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        ContactDao.dropTable(db, ifExists);
        ContactAddressDao.dropTable(db, ifExists);
        ContactDetailsDao.dropTable(db, ifExists);
        ContactNumberDao.dropTable(db, ifExists);
        FavoriteDao.dropTable(db, ifExists);
        GroupDao.dropTable(db, ifExists);
        GroupMemberDao.dropTable(db, ifExists);
        GroupMsgMemberDao.dropTable(db, ifExists);
        LocationDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        VCardDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ContactAddressDao.class);
        registerDaoClass(ContactDetailsDao.class);
        registerDaoClass(ContactNumberDao.class);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GroupMsgMemberDao.class);
        registerDaoClass(LocationDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(VCardDao.class);
    }

    public DaoSession newSession() {
        // Session scope caches each loaded entity by key, so loading the same row twice in one
        // session returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Every stored row is lost: each table is dropped, then onCreate recreates them empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
