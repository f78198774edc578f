/*
 * Maps ContactAddress entities to the CONTACT_ADDRESS table for greenDAO, with contactId as a text
 * primary key. Properties gives each field a column ordinal from 0 to 7. The bind methods write a
 * field at ordinal + 1, and the read methods read it at offset + ordinal. So Properties, the bind
 * methods, the read methods and the CREATE TABLE column list must all keep the same order. The key
 * is a string the entity supplies, not a row id, so insert hands back the entity's own contactId
 * and hasKey is unsupported.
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
 * DAO for table "CONTACT_ADDRESS".
 */
public class ContactAddressDao extends AbstractDao<ContactAddress, String> {

    public static final String TABLENAME = "CONTACT_ADDRESS";

    /**
     * Properties of entity ContactAddress.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column ordinal used by readEntity and bindValues. The
         * boolean marks the primary key and is true only for ContactId.
         */
        public final static Property City = new Property(0, String.class, "city", false, "CITY");
        public final static Property Country = new Property(1, String.class, "country", false,
                "COUNTRY");
        public final static Property PostalCode = new Property(2, String.class, "postalCode", false,
                "POSTAL_CODE");
        public final static Property Region = new Property(3, String.class, "region", false,
                "REGION");
        public final static Property Source = new Property(4, Integer.class, "source", false,
                "SOURCE");
        public final static Property Street1 = new Property(5, String.class, "street1", false,
                "STREET1");
        public final static Property Street2 = new Property(6, String.class, "street2", false,
                "STREET2");
        public final static Property ContactId = new Property(7, String.class, "contactId", true,
                "CONTACT_ID");
    }

    public ContactAddressDao(DaoConfig config) {
        super(config);
    }

    public ContactAddressDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does not fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_ADDRESS\" (" +
                "\"CITY\" TEXT," + // 0: city
                "\"COUNTRY\" TEXT," + // 1: country
                "\"POSTAL_CODE\" TEXT," + // 2: postalCode
                "\"REGION\" TEXT," + // 3: region
                "\"SOURCE\" INTEGER," + // 4: source
                "\"STREET1\" TEXT," + // 5: street1
                "\"STREET2\" TEXT," + // 6: street2
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL );"); // 7: contactId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists adds IF EXISTS, so dropping a table that is not there raises no error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT_ADDRESS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactAddress entity) {
        // Bindings are cleared first, so a null field leaves its parameter unbound and SQLite
        // stores NULL. Without this, the value from the previous entity bound to the same
        // statement would remain.
        stmt.clearBindings();

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(1, city);
        }

        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }

        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(3, postalCode);
        }

        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(4, region);
        }

        Integer source = entity.getSource();
        // source is an Integer and is bound as a long; a null source leaves the SOURCE column
        // NULL.
        if (source != null) {
            stmt.bindLong(5, source);
        }

        String street1 = entity.getStreet1();
        if (street1 != null) {
            stmt.bindString(6, street1);
        }

        String street2 = entity.getStreet2();
        if (street2 != null) {
            stmt.bindString(7, street2);
        }
        // contactId is bound without a null check. The column is NOT NULL PRIMARY KEY, so the
        // entity must carry an id before insert or update.
        stmt.bindString(8, entity.getContactId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactAddress entity) {
        stmt.clearBindings();

        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(1, city);
        }

        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }

        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(3, postalCode);
        }

        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(4, region);
        }

        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }

        String street1 = entity.getStreet1();
        if (street1 != null) {
            stmt.bindString(6, street1);
        }

        String street2 = entity.getStreet2();
        if (street2 != null) {
            stmt.bindString(7, street2);
        }
        stmt.bindString(8, entity.getContactId());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits in the last column, ordinal 7, and offset is where this entity's columns
        // start in the cursor row.
        return cursor.getString(offset + 7);
    }

    /** @inheritdoc */
    @Override
    public ContactAddress readEntity(Cursor cursor, int offset) {
        // Each nullable column is tested with isNull first, so a NULL column becomes a null field.
        // For source this keeps NULL apart from 0. contactId is read directly because its column
        // cannot be NULL.
        ContactAddress entity = new ContactAddress( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // city
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // country
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // postalCode
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // region
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // source
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // street1
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // street2
                cursor.getString(offset + 7) // contactId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactAddress entity, int offset) {
        // Fills an existing entity in place with the same column mapping, overwriting every field
        // including contactId.
        entity.setCity(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCountry(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPostalCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRegion(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStreet1(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStreet2(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContactId(cursor.getString(offset + 7));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ContactAddress entity, long rowId) {
        // rowId is ignored because the key is the entity's own string id, not SQLite's row id.
        return entity.getContactId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(ContactAddress entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getContactId();
        }
        else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(ContactAddress entity) {
        // Any call throws UnsupportedOperationException, so nothing can use hasKey for this entity
        // type.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
