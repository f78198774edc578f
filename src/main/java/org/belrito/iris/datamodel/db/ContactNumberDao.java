/*
 * Maps ContactNumber objects to the CONTACT_NUMBER table through greenDAO and lists the number
 * rows for a given contact id. Unlike the string-keyed DAOs here, the key is an autoincrement _id.
 * An entity with a null id is inserted with that column unbound, SQLite assigns the row id, and
 * updateKeyAfterInsert copies it back into the entity. Booleans are stored as 0/1 integers and
 * Integer fields are bound as longs. The lookup by CONTACT_ID uses one query, built lazily under
 * the DAO's lock and copied per thread for each call.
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
 * DAO for table "CONTACT_NUMBER".
 */
public class ContactNumberDao extends AbstractDao<ContactNumber, Long> {

    public static final String TABLENAME = "CONTACT_NUMBER";

    /**
     * Properties of entity ContactNumber.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Column name _id, ordinal 0; the only key property, read by readKey at offset + 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContactId = new Property(1, String.class, "contactId", false, "CONTACT_ID");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property Address = new Property(3, String.class, "address", false, "ADDRESS");
        public final static Property CommunicationType = new Property(4, String.class, "communicationType", false, "COMMUNICATION_TYPE");
        public final static Property Pin1 = new Property(5, String.class, "pin1", false, "PIN1");
        public final static Property Pin2 = new Property(6, String.class, "pin2", false, "PIN2");
        /**
         * Stored as INTEGER: true binds 1 and false binds 0, and reading treats any nonzero value
         * as true.
         */
        public final static Property IsDefault = new Property(7, Boolean.class, "isDefault", false, "IS_DEFAULT");
        public final static Property Source = new Property(8, Integer.class, "source", false, "SOURCE");
    }

    /**
     * Built on the first _queryContact_ContactNumberList call and reused afterwards with a new
     * parameter.
     */
    private Query<ContactNumber> contact_ContactNumberListQuery;

    public ContactNumberDao(DaoConfig config) {
        super(config);
    }
    
    public ContactNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite hands out ids that only grow and are
        // not reused after deletes. CONTACT_ID has no NOT NULL or foreign-key clause, so a number
        // row is tied to a contact only by matching text.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_NUMBER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CONTACT_ID\" TEXT," + // 1: contactId
                "\"TYPE\" INTEGER," + // 2: type
                "\"ADDRESS\" TEXT," + // 3: address
                "\"COMMUNICATION_TYPE\" TEXT," + // 4: communicationType
                "\"PIN1\" TEXT," + // 5: pin1
                "\"PIN2\" TEXT," + // 6: pin2
                "\"IS_DEFAULT\" INTEGER," + // 7: isDefault
                "\"SOURCE\" INTEGER);"); // 8: source
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT_NUMBER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactNumber entity) {
        // Clearing matters most for index 1: an entity with a null id must leave _id unbound so
        // SQLite assigns it, instead of reusing the previous entity's id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A non-null id is bound as given, so inserting an entity that already has an id
            // writes that exact row id.
            stmt.bindLong(1, id);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(2, contactId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(4, address);
        }
 
        // The value comes through ContactNumber.getCommunicationType, which supplies a name from
        // type when none is stored. For example, type 8 with no communication type binds
        // "mobile_phone", so the derived name is what gets written to the column.
        String communicationType = entity.getCommunicationType();
        if (communicationType != null) {
            stmt.bindString(5, communicationType);
        }
 
        String pin1 = entity.getPin1();
        if (pin1 != null) {
            stmt.bindString(6, pin1);
        }
 
        String pin2 = entity.getPin2();
        if (pin2 != null) {
            stmt.bindString(7, pin2);
        }
 
        Boolean isDefault = entity.getIsDefault();
        if (isDefault != null) {
            // Boolean to INTEGER: true becomes 1L and false becomes 0L.
            stmt.bindLong(8, isDefault ? 1L: 0L);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(9, source);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactNumber entity) {
        // Binds exactly as the DatabaseStatement overload does, for a raw Android statement; the
        // two must stay identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(2, contactId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(4, address);
        }
 
        String communicationType = entity.getCommunicationType();
        if (communicationType != null) {
            stmt.bindString(5, communicationType);
        }
 
        String pin1 = entity.getPin1();
        if (pin1 != null) {
            stmt.bindString(6, pin1);
        }
 
        String pin2 = entity.getPin2();
        if (pin2 != null) {
            stmt.bindString(7, pin2);
        }
 
        Boolean isDefault = entity.getIsDefault();
        if (isDefault != null) {
            stmt.bindLong(8, isDefault ? 1L: 0L);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(9, source);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is null-checked here because an _id column read before assignment can be NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContactNumber readEntity(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor. getShort(...) != 0 turns the
        // stored flag back into a Boolean, and a NULL flag stays null.
        ContactNumber entity = new ContactNumber( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // contactId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // address
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // communicationType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pin1
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // pin2
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isDefault
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // source
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactNumber entity, int offset) {
        // Refills an existing instance in place from the same offsets, id included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCommunicationType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPin1(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPin2(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIsDefault(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setSource(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ContactNumber entity, long rowId) {
        // Writes SQLite's new row id into the entity and returns it as the key; rowId 42 leaves
        // the entity with id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContactNumber entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ContactNumber entity) {
        // An entity not yet inserted has a null id and reports false, which lets the base class
        // tell new numbers from stored ones.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refresh cached instances through the in-place
        // readEntity.
        return true;
    }
    
    /** Internal query to resolve the "contactNumberList" to-many relationship of Contact. */
    public List<ContactNumber> _queryContact_ContactNumberList(String contactId) {
        // The lock guards only the one-time build, so two first callers cannot both build and
        // overwrite the cached query.
        synchronized (this) {
            if (contact_ContactNumberListQuery == null) {
                QueryBuilder<ContactNumber> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real contact id is set per call below.
                queryBuilder.where(Properties.ContactId.eq(null));
                contact_ContactNumberListQuery = queryBuilder.build();
            }
        }
        // A per-thread copy keeps this call's parameter from clashing with the same query running
        // on another thread.
        Query<ContactNumber> query = contact_ContactNumberListQuery.forCurrentThread();
        query.setParameter(0, contactId);
        // No limit or ordering is added, so every matching row comes back in the order SQLite
        // yields them, and an id with no numbers gives an empty list.
        return query.list();
    }

}
