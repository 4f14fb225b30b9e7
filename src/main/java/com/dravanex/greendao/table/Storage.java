/*
 * Plain holder of one STORAGE row, filled by StorageDao through the full constructor or the
 * setters; its fields follow the table's columns in order.
 */
package com.dravanex.greendao.table;

/**
 * One stored setting: a string value under a key and a user id. Rows saved with cleanLogout = 1
 * are removed on logout.
 */
public class Storage {
    /**
     * Stays null until the row is inserted, when StorageDao sets it to the row id; while it is
     * null, hasKey returns false.
     */
    private Long id;
    private String key;
    private String value;
    private String userId;
    /**
     * A primitive int for a NOT NULL column, so the no-argument constructor leaves it at 0.
     */
    private int cleanLogout;

    public Storage() {
    }

    public Storage(Long id, String key, String value, String userId, int cleanLogout) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.userId = userId;
        this.cleanLogout = cleanLogout;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getCleanLogout() {
        return cleanLogout;
    }

    public void setCleanLogout(int cleanLogout) {
        this.cleanLogout = cleanLogout;
    }
}
