/*
 * Maps ContactDetails objects to the CONTACT_DETAILS table through greenDAO. Properties ordinals,
 * the CREATE TABLE order, the one-based bind indexes and the cursor offsets must all line up.
 * CONTACT_ID is the last of seven TEXT columns and the primary key; the caller supplies it, so an
 * insert returns the entity's own id rather than a generated one. Unlike ContactDao, it keeps no
 * session field and defines no custom query, so everything beyond the column mapping comes from
 * AbstractDao.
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
 * DAO for table "CONTACT_DETAILS".
 */
public class ContactDetailsDao extends AbstractDao<ContactDetails, String> {

    public static final String TABLENAME = "CONTACT_DETAILS";

    /**
     * Properties of entity ContactDetails.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal is column position: HiraganaFirstName at 0 is read at offset + 0 and bound at
         * index 1.
         */
        public final static Property HiraganaFirstName = new Property(0, String.class, "hiraganaFirstName", false, "HIRAGANA_FIRST_NAME");
        public final static Property HiraganaLastName = new Property(1, String.class, "hiraganaLastName", false, "HIRAGANA_LAST_NAME");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Department = new Property(3, String.class, "department", false, "DEPARTMENT");
        public final static Property Location = new Property(4, String.class, "location", false, "LOCATION");
        public final static Property Web = new Property(5, String.class, "web", false, "WEB");
        /**
         * The only key property; ordinal 6 drives readKey's offset + 6 and bind index 7.
         */
        public final static Property ContactId = new Property(6, String.class, "contactId", true, "CONTACT_ID");
    }


    public ContactDetailsDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; no field keeps it, and no attachEntity override
     * passes it on.
     */
    public ContactDetailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so a second run
        // is harmless.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CONTACT_ID is declared last and NOT NULL, so a row cannot be stored without its key.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_DETAILS\" (" + //
                "\"HIRAGANA_FIRST_NAME\" TEXT," + // 0: hiraganaFirstName
                "\"HIRAGANA_LAST_NAME\" TEXT," + // 1: hiraganaLastName
                "\"TITLE\" TEXT," + // 2: title
                "\"DEPARTMENT\" TEXT," + // 3: department
                "\"LOCATION\" TEXT," + // 4: location
                "\"WEB\" TEXT," + // 5: web
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL );"); // 6: contactId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT_DETAILS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactDetails entity) {
        // Null fields are skipped rather than bound, so clearing the reused statement first makes
        // them NULL. Otherwise details with no title, saved after details with one, would take the
        // earlier title.
        stmt.clearBindings();
 
        String hiraganaFirstName = entity.getHiraganaFirstName();
        if (hiraganaFirstName != null) {
            stmt.bindString(1, hiraganaFirstName);
        }
 
        String hiraganaLastName = entity.getHiraganaLastName();
        if (hiraganaLastName != null) {
            stmt.bindString(2, hiraganaLastName);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(4, department);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(5, location);
        }
 
        String web = entity.getWeb();
        if (web != null) {
            stmt.bindString(6, web);
        }
        // Bound unconditionally because the key column is NOT NULL; contactId must be set before
        // insert or update.
        stmt.bindString(7, entity.getContactId());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactDetails entity) {
        // Binds exactly as the DatabaseStatement overload does, for a raw Android statement; keep
        // both in step.
        stmt.clearBindings();
 
        String hiraganaFirstName = entity.getHiraganaFirstName();
        if (hiraganaFirstName != null) {
            stmt.bindString(1, hiraganaFirstName);
        }
 
        String hiraganaLastName = entity.getHiraganaLastName();
        if (hiraganaLastName != null) {
            stmt.bindString(2, hiraganaLastName);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(4, department);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(5, location);
        }
 
        String web = entity.getWeb();
        if (web != null) {
            stmt.bindString(6, web);
        }
        stmt.bindString(7, entity.getContactId());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Read without a null check, since CONTACT_ID cannot hold NULL; offset + 6 skips the six
        // detail columns.
        return cursor.getString(offset + 6);
    }    

    /** @inheritdoc */
    @Override
    public ContactDetails readEntity(Cursor cursor, int offset) {
        // offset marks where this table's columns begin in the cursor. Each nullable column is
        // checked before reading, and the arguments follow ordinal order, ending with contactId.
        ContactDetails entity = new ContactDetails( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // hiraganaFirstName
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // hiraganaLastName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // department
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // location
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // web
            cursor.getString(offset + 6) // contactId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactDetails entity, int offset) {
        // Refills an existing instance in place using the same offsets as the constructing
        // readEntity.
        entity.setHiraganaFirstName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setHiraganaLastName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDepartment(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLocation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setWeb(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setContactId(cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ContactDetails entity, long rowId) {
        // The SQLite row id is ignored because the key is the entity's own contactId; an insert
        // returning rowId 3 for "c1" still reports "c1".
        return entity.getContactId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(ContactDetails entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ContactDetails entity) {
        // Any base-class path that asks whether an entity has a key throws here, so callers must
        // use insert or update directly.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refresh cached instances through the in-place
        // readEntity.
        return true;
    }
    
}
