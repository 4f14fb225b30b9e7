/*
 * Keeps one process-wide holder of the database session. getInstance creates the holder lazily,
 * init opens or creates the database file and builds a single session, and getDaoSession returns
 * that session, which stays null until init has run.
 */
package com.dravanex.greendao.api;

import android.content.Context;

import com.dravanex.greendao.dao.DaoMaster;
import com.dravanex.greendao.dao.DaoSession;

/**
 * Opens the app's SQLite database once, in Application.onCreate, and hands out its session.
 */
public class DBManger {
    private static final String DB_NAME = "medical.db";
    private static DBManger instance;
    private DaoSession daoSession;

    public static DBManger getInstance() {
        if (instance == null) {
            instance = new DBManger();
        }
        return instance;
    }

    public void init(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, DB_NAME);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
