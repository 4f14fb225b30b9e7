/*
 * Maps Storage objects to rows of the STORAGE table and back for greenDAO's AbstractDao, which
 * drives these hooks. bindValues fills an insert or update statement from an entity. readKey and
 * both readEntity forms turn a cursor row at a given column offset into a key or an entity.
 * updateKeyAfterInsert writes the new row id back. Binding and reading both follow the column
 * order of Properties, so they must change together.
 */
package com.dravanex.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.dravanex.greendao.table.Storage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "STORAGE", in the form greenDAO's generator gives.
 */
public class StorageDao extends AbstractDao<Storage, Long> {

    public static final String TABLENAME = "STORAGE";

    /**
     * Each Property holds column index, Java type, property name, primary-key flag and column
     * name. A column's index plus one is its bind position in bindValues, and offset plus index is
     * its cursor column in readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        public final static Property CleanLogout = new Property(4, int.class, "cleanLogout", false, "CLEAN_LOGOUT");
    }

    public StorageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "STORAGE" (...),
        // which does nothing on an existing table instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"STORAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"KEY\" TEXT," +
                "\"VALUE\" TEXT," +
                "\"USER_ID\" TEXT," +
                "\"CLEAN_LOGOUT\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STORAGE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Storage entity) {
        // A null field binds nothing, so clearing first is what makes its parameter NULL rather
        // than a value left from an earlier binding of the same statement.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves _id unbound, hence NULL, so SQLite assigns the next AUTOINCREMENT value
        // on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
        // cleanLogout is a primitive int and its column is NOT NULL, so it is bound on every call.
        stmt.bindLong(5, entity.getCleanLogout());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Storage entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Storage readEntity(Cursor cursor, int offset) {
        // Columns are read at offset through offset+4 in Properties order. For example, with
        // offset 0 the row (5, 'k', NULL, 'u', 1) gives Storage(5, "k", null, "u", 1).
        // CLEAN_LOGOUT needs no null check because its column is NOT NULL.
        return new Storage(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.getInt(offset + 4));
    }

    @Override
    public void readEntity(Cursor cursor, Storage entity, int offset) {
        // This reads the same columns as the other readEntity but fills an existing object,
        // overwriting every field.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCleanLogout(cursor.getInt(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(Storage entity, long rowId) {
        // Gives the entity the row id SQLite chose, so a later update or delete through the same
        // object finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Storage entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Storage entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
