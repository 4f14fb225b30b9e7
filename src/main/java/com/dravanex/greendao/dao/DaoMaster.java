/*
 * Ties the schema to greenDAO. OpenHelper opens the named database at SCHEMA_VERSION and, only
 * when the file is first created, runs createAllTables. The DaoMaster constructor registers the
 * Storage DAO's config. Each newSession builds a DaoSession from those configs with the chosen
 * identity scope, or Session when none is given.
 */
package com.dravanex.greendao.dao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Creates the schema and the sessions, in the form greenDAO's generator gives.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        StorageDao.createTable(db, ifNotExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(StorageDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false is enough here because on a fresh file the table cannot exist yet, so a plain
            // CREATE TABLE runs.
            createAllTables(db, false);
        }
    }
}
