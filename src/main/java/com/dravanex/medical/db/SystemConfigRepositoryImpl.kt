/*
 * Persists string key-value settings in the greenDAO Storage table. Each row is identified by its
 * key together with a userId, which defaults to the empty string for global settings. saveValue
 * turns any value into a string (booleans become "1" or "0") and overwrites a matching row by
 * reusing its id. The typed getters parse that string back. Each row's cleanLogout flag decides
 * whether deleteAllValueRemovable clears it.
 */
package com.dravanex.medical.db

import com.dravanex.greendao.api.DBManger
import com.dravanex.greendao.dao.StorageDao
import com.dravanex.greendao.table.Storage
import com.torravel.overseaspub.system.constant.SystemConst

object SystemConfigRepositoryImpl {
    /**
     * Fetched on first use, after DBManger has been initialized, rather than when the object is
     * loaded.
     */
    private val mDao: StorageDao by lazy {
        DBManger.getInstance().daoSession.storageDao
    }

    fun deleteAllValueRemovable() {
        // Only rows saved with USER_SYSTEM_REMOVABLE are deleted. Rows saved with the default
        // USER_SYSTEM_PERSISTENT flag remain.
        val list = mDao.queryBuilder().where(StorageDao.Properties.CleanLogout.eq(SystemConst.USER_SYSTEM_REMOVABLE)).list()
        list.forEach { mDao.delete(it) }
    }

    fun deleteValueByKey(key: String, userId: String = "") {
        // limit(1) followed by unique() gives the first matching row, or null when no row matches.
        val storage = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key), StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        if (storage != null) {
            mDao.delete(storage)
        }
    }

    fun getBooleanValue(key: String, defaultValue: Boolean, userId: String = ""): Boolean {
        val storage = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key), StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()

        // The stored string is parsed as an Int, so "1" gives true and "0" or any other number
        // gives false. A non-numeric value throws NumberFormatException.
        return storage?.let { it.value.toInt() == 1 } ?: defaultValue
    }

    fun getDoubleValue(key: String, defaultValue: Double, userId: String = ""): Double {
        val storage = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key), StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        // The default is used only when no row exists. A stored value that cannot be parsed, such
        // as "abc" or an empty string, throws instead of falling back.
        return storage?.let { it.value.toDouble() } ?: defaultValue
    }

    fun getFloatValue(key: String, defaultValue: Float, userId: String = ""): Float {
        val storage = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key), StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        return storage?.let { it.value.toFloat() } ?: defaultValue
    }

    fun getIntValue(key: String, defaultValue: Int, userId: String = ""): Int {
        val storage = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key), StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        return storage?.let { it.value.toInt() } ?: defaultValue
    }

    fun getLongValue(key: String, defaultValue: Long, userId: String = ""): Long {
        val storage = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key), StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        return storage?.let { it.value.toLong() } ?: defaultValue
    }

    fun getStringValue(key: String, defaultValue: String, userId: String = ""): String {
        val storage = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key), StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        return storage?.let { it.value.toString() } ?: defaultValue
    }

    /**
     * Returns every row for every user and key.
     */
    fun loadAllValue(): MutableList<Storage>? = mDao.loadAll()

    fun saveValue(key: String, v: Any?, userId: String = "", cleanLogout: Int = SystemConst.USER_SYSTEM_PERSISTENT) {
        // A null value is stored as an empty string. Later reads therefore find a row and return
        // "" rather than the caller's default.
        val value = v ?: ""
        val s = Storage()
        s.key = key
        // Booleans are written as "1" or "0" to match getBooleanValue. Other values use
        // toString(), so 3.5 is stored as "3.5".
        if (value is Boolean) {
            s.value = if (value) "1" else "0"
        } else {
            s.value = value.toString()
        }
        s.userId = userId
        s.cleanLogout = cleanLogout

        // 已有相同 key 与 userId 的记录时沿用其 id，以覆盖原记录
        val existing = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        if (existing != null) {
            s.id = existing.id
        }
        // With the existing id the row is replaced in place. Without a match no id is assigned
        // here, and a new row is written.
        mDao.insertOrReplace(s)
    }
}
