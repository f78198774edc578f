/*
 * Maps FavoriteBean objects to rows of the FAVORITE table, keyed by a required text contact id
 * with an optional integer sequence. bindValues writes an entity into a prepared statement's two
 * parameters. The readEntity methods rebuild one from cursor columns starting at a given offset.
 * The key methods tell greenDAO that the key is the contact id itself rather than a row id chosen
 * on insert.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.umslibrary.model.FavoriteBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FAVORITE". Its CONTACT_ID holds the contact's private id.
 */
public class FavoriteDao extends AbstractDao<FavoriteBean, String> {

    public static final String TABLENAME = "FAVORITE";

    /**
     * Properties of entity FavoriteBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Index 0 and the primary-key flag make contactId the entity key; the indices here must
         * match the CREATE TABLE column order and the cursor offsets used below.
         */
        public final static Property ContactId = new Property(0, String.class, "contactId", true, "CONTACT_ID");
        public final static Property FavoriteSequence = new Property(1, Integer.class, "favoriteSequence", false, "FAVORITE_SEQUENCE");
    }


    public FavoriteDao(DaoConfig config) {
        super(config);
    }
    
    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FAVORITE\" (" + //
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: contactId
                "\"FAVORITE_SEQUENCE\" INTEGER);"); // 1: favoriteSequence
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FAVORITE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, FavoriteBean entity) {
        // Cleared first because the statement is reused between entities; without it a null
        // favoriteSequence would leave the previous entity's value bound instead of NULL.
        stmt.clearBindings();
        // contactId must be non-null: it is bound without a check, and its column is the NOT NULL
        // primary key.
        stmt.bindString(1, entity.getContactId());
 
        Integer favoriteSequence = entity.getFavoriteSequence();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FavoriteBean entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getContactId());
 
        Integer favoriteSequence = entity.getFavoriteSequence();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FavoriteBean readEntity(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start; it is non-zero when the
        // row is part of a wider result. For a plain SELECT of this table it is 0, so column 1
        // holds the sequence.
        FavoriteBean entity = new FavoriteBean( //
            cursor.getString(offset + 0), // contactId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // favoriteSequence
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FavoriteBean entity, int offset) {
        entity.setContactId(cursor.getString(offset + 0));
        entity.setFavoriteSequence(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(FavoriteBean entity, long rowId) {
        // An insert does not produce this key, so rowId is ignored and the identity scope caches
        // the row under the contact id it already has.
        return entity.getContactId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(FavoriteBean entity) {
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(FavoriteBean entity) {
        // Every favourite carries its key from the start, so greenDAO offers no way to ask whether
        // one is present; this call throws for any entity.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
