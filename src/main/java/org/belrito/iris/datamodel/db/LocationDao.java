/*
 * Maps LocationBean objects to the LOCATION table, whose _id is an autoincrement row id and whose
 * four other columns, LABEL, TIMEZONE_ID, OFFSET and LASTUSED_TS, are all optional. Each entity is
 * written through bindValues in column order and rebuilt by readEntity, with SQL NULL read back as
 * a null field. An insert with no id lets SQLite choose one, and updateKeyAfterInsert writes it
 * into the entity so the entity can later be updated or deleted by key. This DAO keeps no session
 * reference and attaches none to the beans it loads.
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
 * DAO for table "LOCATION".
 */
public class LocationDao extends AbstractDao<LocationBean, Long> {

    public static final String TABLENAME = "LOCATION";

    /**
     * Properties of entity LocationBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key column is named _id rather than after the property, so hand-written SQL must use
         * _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Label = new Property(1, String.class, "label", false, "LABEL");
        public final static Property TimezoneId = new Property(2, String.class, "timezoneId", false, "TIMEZONE_ID");
        /**
         * Stored in an INTEGER column named OFFSET; it is a field of the bean and unrelated to the
         * cursor offset parameter used by the read methods.
         */
        public final static Property Offset = new Property(3, Integer.class, "offset", false, "OFFSET");
        public final static Property LastusedTS = new Property(4, Long.class, "lastusedTS", false, "LASTUSED_TS");
    }


    public LocationDao(DaoConfig config) {
        super(config);
    }
    
    public LocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LABEL\" TEXT," + // 1: label
                "\"TIMEZONE_ID\" TEXT," + // 2: timezoneId
                "\"OFFSET\" INTEGER," + // 3: offset
                "\"LASTUSED_TS\" INTEGER);"); // 4: lastusedTS
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, LocationBean entity) {
        // Parameters 1 to 5 follow the createTable column order; clearing first means every null
        // field, including a null id, goes in as SQL NULL rather than a value left from the
        // previous entity.
        stmt.clearBindings();
 
        // With id null, SQLite assigns the next row id on insert; with an id set, that row id is
        // used as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(2, label);
        }
 
        String timezoneId = entity.getTimezoneId();
        if (timezoneId != null) {
            stmt.bindString(3, timezoneId);
        }
 
        Integer offset = entity.getOffset();
        if (offset != null) {
            // The Integer offset is widened to long for binding and read back with getInt, so any
            // value that fits an int survives the round trip.
            stmt.bindLong(4, offset);
        }
 
        Long lastusedTS = entity.getLastusedTS();
        if (lastusedTS != null) {
            stmt.bindLong(5, lastusedTS);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, LocationBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(2, label);
        }
 
        String timezoneId = entity.getTimezoneId();
        if (timezoneId != null) {
            stmt.bindString(3, timezoneId);
        }
 
        Integer offset = entity.getOffset();
        if (offset != null) {
            stmt.bindLong(4, offset);
        }
 
        Long lastusedTS = entity.getLastusedTS();
        if (lastusedTS != null) {
            stmt.bindLong(5, lastusedTS);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key straight from the row without building the bean, so a cached bean can be
        // found by id first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LocationBean readEntity(Cursor cursor, int offset) {
        LocationBean entity = new LocationBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // label
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // timezoneId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // offset
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // lastusedTS
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LocationBean entity, int offset) {
        // Overwrites every field of an existing bean in place, nulls included, so a field cleared
        // in the database is cleared on the bean too.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLabel(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimezoneId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOffset(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setLastusedTS(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(LocationBean entity, long rowId) {
        // Sets the new id on the same object the caller inserted; for the first insert into an
        // empty table the id becomes 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LocationBean entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(LocationBean entity) {
        // A bean with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
