/*
 * Maps MessageBean objects to rows of the MESSAGE table through greenDAO's AbstractDao.
 * createTable and dropTable run the table DDL, the two bindValues methods copy a bean's fields
 * into a prepared insert or update statement, and readKey and both readEntity methods turn cursor
 * rows back into beans. One column order has to be kept in four places: the Properties ordinals,
 * the CREATE TABLE column list, the bind indexes (ordinal + 1) and the cursor offsets (offset +
 * ordinal). msgId is the String primary key. The session given to the two-argument constructor is
 * handed to every entity this DAO attaches.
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
 * DAO for table "MESSAGE". TO and FROM are SQL keywords, so raw SQL names them as [TO] and
 * [FROM]. The read flag, domain and members of a message are not stored here; group members
 * live in GROUP_MSG_MEMBER.
 */
public class MessageDao extends AbstractDao<MessageBean, String> {

    /**
     * Same name that the DDL strings below quote by hand, so renaming the table means changing
     * those too.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity MessageBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal that bindValues (ordinal + 1) and readEntity
         * (offset + ordinal) follow; MsgId is the only property flagged as primary key.
         */
        public final static Property MsgId = new Property(0, String.class, "msgId", true, "MSG_ID");
        public final static Property WindowId = new Property(1, String.class, "windowId", false, "WINDOW_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property To = new Property(3, String.class, "to", false, "TO");
        public final static Property From = new Property(4, String.class, "from", false, "FROM");
        public final static Property Lang = new Property(5, String.class, "lang", false, "LANG");
        public final static Property Body = new Property(6, String.class, "body", false, "BODY");
        public final static Property Participant = new Property(7, String.class, "participant", false, "PARTICIPANT");
        /**
         * Nullable Integer stored in an INTEGER column, so a null status survives a round trip as
         * NULL rather than 0.
         */
        public final static Property MsgStatus = new Property(8, Integer.class, "msgStatus", false, "MSG_STATUS");
        /**
         * Nullable Boolean kept as INTEGER 1 or 0; null is left unbound and stays NULL.
         */
        public final static Property IsSender = new Property(9, Boolean.class, "isSender", false, "IS_SENDER");
        public final static Property GuestFirst = new Property(10, String.class, "guestFirst", false, "GUEST_FIRST");
        public final static Property GuestLast = new Property(11, String.class, "guestLast", false, "GUEST_LAST");
        /**
         * Both timestamps are Long values written and read unchanged, with no conversion in this
         * class.
         */
        public final static Property CreatedTs = new Property(12, Long.class, "createdTs", false, "CREATED_TS");
        public final static Property UpdatedTs = new Property(13, Long.class, "updatedTs", false, "UPDATED_TS");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then hands null to
     * each entity.
     */
    private DaoSession daoSession;


    /**
     * Builds the DAO without a session, so daoSession remains null.
     */
    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table is already there, so it
        // can run on every open.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column names are double-quoted so that TO and FROM parse; MSG_ID is NOT NULL and PRIMARY
        // KEY, so a second row with the same msgId violates the key.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"MSG_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: msgId
                "\"WINDOW_ID\" TEXT," + // 1: windowId
                "\"TYPE\" TEXT," + // 2: type
                "\"TO\" TEXT," + // 3: to
                "\"FROM\" TEXT," + // 4: from
                "\"LANG\" TEXT," + // 5: lang
                "\"BODY\" TEXT," + // 6: body
                "\"PARTICIPANT\" TEXT," + // 7: participant
                "\"MSG_STATUS\" INTEGER," + // 8: msgStatus
                "\"IS_SENDER\" INTEGER," + // 9: isSender
                "\"GUEST_FIRST\" TEXT," + // 10: guestFirst
                "\"GUEST_LAST\" TEXT," + // 11: guestLast
                "\"CREATED_TS\" INTEGER," + // 12: createdTs
                "\"UPDATED_TS\" INTEGER);"); // 13: updatedTs
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, SQLite raises an error when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageBean entity) {
        // Statements are reused, and a null field below skips its bind; clearing first makes that
        // slot NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        // msgId is bound without a null check, so every stored bean must carry one, matching the
        // NOT NULL key column.
        stmt.bindString(1, entity.getMsgId());
 
        String windowId = entity.getWindowId();
        if (windowId != null) {
            stmt.bindString(2, windowId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(4, to);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(6, lang);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(8, participant);
        }
 
        Integer msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            // The Integer is unboxed and widened to long for binding.
            stmt.bindLong(9, msgStatus);
        }
 
        Boolean isSender = entity.isSender();
        if (isSender != null) {
            // true is written as 1 and false as 0; readEntity reads any non-zero value back as
            // true.
            stmt.bindLong(10, isSender ? 1L: 0L);
        }
 
        String guestFirst = entity.getGuestFirst();
        if (guestFirst != null) {
            stmt.bindString(11, guestFirst);
        }
 
        String guestLast = entity.getGuestLast();
        if (guestLast != null) {
            stmt.bindString(12, guestLast);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(13, createdTs);
        }
 
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            stmt.bindLong(14, updatedTs);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageBean entity) {
        // Same binding as the DatabaseStatement variant, for Android's own statement type; both
        // must use the same indexes and null handling.
        stmt.clearBindings();
        stmt.bindString(1, entity.getMsgId());
 
        String windowId = entity.getWindowId();
        if (windowId != null) {
            stmt.bindString(2, windowId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(4, to);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(6, lang);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(8, participant);
        }
 
        Integer msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            stmt.bindLong(9, msgStatus);
        }
 
        Boolean isSender = entity.isSender();
        if (isSender != null) {
            stmt.bindLong(10, isSender ? 1L: 0L);
        }
 
        String guestFirst = entity.getGuestFirst();
        if (guestFirst != null) {
            stmt.bindString(11, guestFirst);
        }
 
        String guestLast = entity.getGuestLast();
        if (guestLast != null) {
            stmt.bindString(12, guestLast);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(13, createdTs);
        }
 
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            stmt.bindLong(14, updatedTs);
        }
    }

    @Override
    protected final void attachEntity(MessageBean entity) {
        super.attachEntity(entity);
        // After the base class attaches the entity, it is given this DAO's session, which is null
        // when the one-argument constructor was used.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the row's first column; offset lets a row be read from a cursor whose MESSAGE
        // columns start further right, e.g. in a join.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MessageBean readEntity(Cursor cursor, int offset) {
        // Arguments follow the property order. Each nullable column is checked with isNull first,
        // so NULL becomes null rather than 0 or an empty string. isSender is read as a short, so a
        // stored 1 becomes true and 0 becomes false.
        MessageBean entity = new MessageBean( //
            cursor.getString(offset + 0), // msgId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // windowId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // to
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // from
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lang
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // body
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // participant
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // msgStatus
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isSender
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // guestFirst
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // guestLast
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // createdTs
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // updatedTs
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessageBean entity, int offset) {
        // Refills an existing bean in place with the same column mapping as the constructor form;
        // msgId is read with no null check.
        entity.setMsgId(cursor.getString(offset + 0));
        entity.setWindowId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFrom(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLang(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBody(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setParticipant(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMsgStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        // Any non-zero stored value becomes true; NULL stays null.
        entity.setIsSender(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setGuestFirst(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGuestLast(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCreatedTs(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setUpdatedTs(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(MessageBean entity, long rowId) {
        // The key is the bean's own msgId, so the SQLite rowId of the insert is ignored.
        return entity.getMsgId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(MessageBean entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getMsgId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(MessageBean entity) {
        // Throws for every entity.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Allows update() on this table, where rows are matched by msgId.
        return true;
    }
    
}
