package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.List;

/** Plain byte values of the protocol stores (prekeys, sessions, sender keys ...), by store and key. */
public class ProtocolData extends Dao {

    /**
     * Values are opaque bytes; callers own their encoding.
     */
    public ProtocolData(SqliteStorageBean bean) {
        super(bean);
    }

    public byte[] get(String store, String key) {
        return one("SELECT value FROM protocol WHERE store = ? AND key = ?", rs -> rs.getBytes(1), store, key);
    }

    public void put(String store, String key, byte[] value) {
        update("INSERT OR REPLACE INTO protocol (store, key, value) VALUES (?, ?, ?)", store, key, value);
    }

    public void delete(String store, String key) {
        update("DELETE FROM protocol WHERE store = ? AND key = ?", store, key);
    }

    /** The keys of the store that start with the prefix, sorted. */
    public List<String> keys(String store, String keyPrefix) {
        // Prefix match by substr rather than LIKE, so '%' and '_' in the prefix match only
        // themselves. An empty prefix gives length 0, so every key of the store matches.
        return list("SELECT key FROM protocol WHERE store = ? AND substr(key, 1, length(?)) = ? ORDER BY key", rs -> rs.getString(1),
                store, keyPrefix, keyPrefix);
    }
}
