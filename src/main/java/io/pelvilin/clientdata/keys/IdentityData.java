/*
 * Reads and writes the identity table, keyed only by the name part of a protocol address, so every
 * device id under that name maps to the same row.
 */
package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;

public class IdentityData extends Dao {

    public IdentityData(SqliteStorageBean bean) {
        super(bean);
    }

    public IdentityStoreRecord findByAddress(SignalProtocolAddress address) {
        return one("SELECT identity_key, timestamp FROM identity WHERE address = ?", rs -> {
            try {
                // The stored bytes are parsed back into an IdentityKey; bytes the library rejects
                // become IllegalStateException, and the timestamp is the store time in
                // milliseconds.
                return new IdentityStoreRecord(address.getName(), new IdentityKey(rs.getBytes(1)), rs.getLong(2));
            } catch (InvalidKeyException e) {
                throw new IllegalStateException(e);
            }
        }, address.getName());
    }

    public void store(SignalProtocolAddress address, IdentityKey identityKey) {
        // Stamps the row with the current wall-clock time; INSERT OR REPLACE swaps out any row
        // that conflicts on a unique column instead of failing.
        update("INSERT OR REPLACE INTO identity (address, identity_key, timestamp) VALUES (?, ?, ?)", address.getName(),
                identityKey.serialize(), System.currentTimeMillis());
    }
}
