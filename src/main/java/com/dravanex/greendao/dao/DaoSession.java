/*
 * Builds one StorageDao per session from a copy of the master's registered config, so the identity
 * scope set here belongs to this session alone. It then registers that DAO for the Storage entity,
 * so the session's generic entity calls can find it.
 */
package com.dravanex.greendao.dao;

import com.dravanex.greendao.table.Storage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAO of every table, in the form greenDAO's generator gives.
 */
public class DaoSession extends AbstractDaoSession {

    private final StorageDao storageDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The config is cloned because initIdentityScope changes it; without the copy, every
        // session built from one DaoMaster would work on the same config object.
        DaoConfig storageDaoConfig = daoConfigMap.get(StorageDao.class).clone();
        storageDaoConfig.initIdentityScope(type);
        storageDao = new StorageDao(storageDaoConfig, this);
        registerDao(Storage.class, storageDao);
    }

    public StorageDao getStorageDao() {
        return storageDao;
    }
}
