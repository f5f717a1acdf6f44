/*
 * Persists the storage-service key in the "storage" section of the kv table as its serialized
 * bytes; a missing row reads as null and setting null deletes it.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;
import org.whispersystems.signalservice.api.storage.StorageKey;

/** The "storage" key/value store: the key of the storage service. */
public class StorageValues extends KeyValues {

    public StorageValues(SqliteStorageBean bean) {
        super(bean, "storage");
    }

    public StorageKey getStorageKey() {
        byte[] b = getBytes("storage_key");
        return b == null ? null : new StorageKey(b);
    }

    public void setStorageKey(StorageKey key) {
        putBytes("storage_key", key == null ? null : key.serialize());
    }
}
