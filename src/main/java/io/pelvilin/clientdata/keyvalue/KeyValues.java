/*
 * Base for named sections of the shared kv table: each subclass passes a store name, and every
 * read and write is scoped to that name plus the key. Values are raw bytes, strings cross as UTF-8
 * in both directions, and writing null deletes the row instead of storing a null value.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.nio.charset.StandardCharsets;

/** A named key/value store in the kv table. */
public abstract class KeyValues extends Dao {

    /**
     * Section name bound into every query, so two subclasses can use the same key without
     * clashing.
     */
    private final String store;

    protected KeyValues(SqliteStorageBean bean, String store) {
        super(bean);
        this.store = store;
    }

    protected byte[] getBytes(String key) {
        return one("SELECT value FROM kv WHERE store = ? AND key = ?", rs -> rs.getBytes(1), store, key);
    }

    /** A null value removes the key. */
    protected void putBytes(String key, byte[] value) {
        if (value == null) {
            update("DELETE FROM kv WHERE store = ? AND key = ?", store, key);
        } else {
            update("INSERT OR REPLACE INTO kv (store, key, value) VALUES (?, ?, ?)", store, key, value);
        }
    }

    protected String getString(String key) {
        byte[] b = getBytes(key);
        // A missing row reads as null rather than an empty string.
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    protected void putString(String key, String value) {
        putBytes(key, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }
}
