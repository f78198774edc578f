/*
 * Maps Contact objects to rows of the CONTACT table through greenDAO. createTable builds nine TEXT
 * columns, bindValues writes an entity's fields into a prepared statement, and readKey and
 * readEntity turn a cursor row back into an entity. Column position is the shared contract:
 * Properties ordinals, the CREATE TABLE order, the one-based bind indexes (ordinal plus one) and
 * the cursor offsets must all agree. The key is the caller-supplied CONTACT_ID string, so inserts
 * never generate keys. Entities handled here receive the DAO's session, and a lazily built, cached
 * query finds a contact by PRIVATE_ID.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "CONTACT".
 */
public class ContactDao extends AbstractDao<Contact, String> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position, so Firstname at 0 is read at offset + 0 and bound
         * at index 1. Reordering any entry means changing createTable, both bindValues overloads
         * and both readEntity methods to match.
         */
        public final static Property Firstname = new Property(0, String.class, "firstname", false, "FIRSTNAME");
        public final static Property Lastname = new Property(1, String.class, "lastname", false, "LASTNAME");
        public final static Property LastUpdateStamp = new Property(2, String.class, "lastUpdateStamp", false, "LAST_UPDATE_STAMP");
        public final static Property ImpId = new Property(3, String.class, "impId", false, "IMP_ID");
        public final static Property EmailId = new Property(4, String.class, "emailId", false, "EMAIL_ID");
        public final static Property PrimaryNumber = new Property(5, String.class, "primaryNumber", false, "PRIMARY_NUMBER");
        public final static Property DisplayName = new Property(6, String.class, "displayName", false, "DISPLAY_NAME");
        /**
         * This is the only property flagged as primary key. Its ordinal 7 is why readKey reads
         * offset + 7 and bindValues binds index 8.
         */
        public final static Property ContactId = new Property(7, String.class, "contactId", true, "CONTACT_ID");
        public final static Property PrivateId = new Property(8, String.class, "privateId", false, "PRIVATE_ID");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then hands null to
     * the entity.
     */
    private DaoSession daoSession;

    /**
     * Built at most once, on the first non-null loadPrivateContactId call, then reused with a new
     * parameter on each call.
     */
    private Query<Contact> privateIdQuery;

    public ContactDao(DaoConfig config) {
        super(config);
    }

    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "CONTACT", so
        // running it against an existing table does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" + //
                "\"FIRSTNAME\" TEXT," + // 0: firstname
                "\"LASTNAME\" TEXT," + // 1: lastname
                "\"LAST_UPDATE_STAMP\" TEXT," + // 2: lastUpdateStamp
                "\"IMP_ID\" TEXT," + // 3: impId
                "\"EMAIL_ID\" TEXT," + // 4: emailId
                "\"PRIMARY_NUMBER\" TEXT," + // 5: primaryNumber
                "\"DISPLAY_NAME\" TEXT," + // 6: displayName
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 7: contactId
                "\"PRIVATE_ID\" TEXT);"); // 8: privateId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Contact entity) {
        // The statement is reused across entities, and null fields are skipped rather than bound.
        // Clearing first makes each skipped parameter NULL; without it, a contact with no email
        // written after one with an email would inherit the earlier value.
        stmt.clearBindings();
 
        String firstname = entity.getFirstname();
        if (firstname != null) {
            stmt.bindString(1, firstname);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(2, lastname);
        }
 
        String lastUpdateStamp = entity.getLastUpdateStamp();
        if (lastUpdateStamp != null) {
            stmt.bindString(3, lastUpdateStamp);
        }
 
        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(4, impId);
        }
 
        String emailId = entity.getEmailId();
        if (emailId != null) {
            stmt.bindString(5, emailId);
        }
 
        String primaryNumber = entity.getPrimaryNumber();
        if (primaryNumber != null) {
            stmt.bindString(6, primaryNumber);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(7, displayName);
        }
        // Bound without a null check because CONTACT_ID is the NOT NULL primary key, so an entity
        // must carry its contactId before it is inserted or updated.
        stmt.bindString(8, entity.getContactId());
 
        String privateId = entity.getPrivateId();
        if (privateId != null) {
            stmt.bindString(9, privateId);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Contact entity) {
        // Binds exactly as the DatabaseStatement overload does, for a raw Android statement; the
        // two must change together.
        stmt.clearBindings();
 
        String firstname = entity.getFirstname();
        if (firstname != null) {
            stmt.bindString(1, firstname);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(2, lastname);
        }
 
        String lastUpdateStamp = entity.getLastUpdateStamp();
        if (lastUpdateStamp != null) {
            stmt.bindString(3, lastUpdateStamp);
        }
 
        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(4, impId);
        }
 
        String emailId = entity.getEmailId();
        if (emailId != null) {
            stmt.bindString(5, emailId);
        }
 
        String primaryNumber = entity.getPrimaryNumber();
        if (primaryNumber != null) {
            stmt.bindString(6, primaryNumber);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(7, displayName);
        }
        stmt.bindString(8, entity.getContactId());
 
        String privateId = entity.getPrivateId();
        if (privateId != null) {
            stmt.bindString(9, privateId);
        }
    }

    @Override
    protected final void attachEntity(Contact entity) {
        super.attachEntity(entity);
        // After the base class has handled the entity, it gets this DAO's session, which is null
        // if the one-argument constructor was used.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Read with no isNull check since the key column is NOT NULL; offset + 7 skips the seven
        // columns that precede CONTACT_ID.
        return cursor.getString(offset + 7);
    }    

    /** @inheritdoc */
    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor: 0 for a plain query, higher
        // when the row carries other columns first. Constructor arguments follow the ordinal
        // order, with contactId eighth.
        Contact entity = new Contact( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // firstname
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lastname
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastUpdateStamp
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // impId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // emailId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // primaryNumber
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // displayName
            cursor.getString(offset + 7), // contactId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // privateId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Refills an existing instance in place from the same column layout, key included.
        entity.setFirstname(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLastname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastUpdateStamp(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImpId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmailId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPrimaryNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDisplayName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContactId(cursor.getString(offset + 7));
        entity.setPrivateId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Contact entity, long rowId) {
        // The key already lives in the entity, so the SQLite row id is ignored; for example, rowId
        // 5 for contact "c1" still yields "c1".
        return entity.getContactId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Contact entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Contact entity) {
        // Any base-class path that asks whether an entity has a key fails here, so code must
        // choose insert or update explicitly.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Loads the contact whose PRIVATE_ID is the given id, the key GROUP_MEMBER and FAVORITE rows
     * refer to. Returns null for a null id or when no contact has it; of several, the first.
     */
    public Contact loadPrivateContactId(String privateId) {
        // A null id returns before the shared query is built or bound.
        if (privateId == null) {
            return null;
        }
        // The lock guards only the one-time build, so concurrent first calls cannot each build a
        // query and overwrite the field.
        synchronized (this) {
            if (privateIdQuery == null) {
                QueryBuilder<Contact> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real id is set on each call by
                // setParameter.
                queryBuilder.where(Properties.PrivateId.eq(null));
                // Limiting the result to one row keeps unique() from seeing several matches, which
                // it would otherwise reject.
                queryBuilder.limit(1);
                privateIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a copy bound to the calling thread, so setting the parameter
        // cannot disturb the same query running on another thread.
        Query<Contact> query = privateIdQuery.forCurrentThread();
        query.setParameter(0, privateId);
        return query.unique();
    }
    
}
