package io.pelvilin.clientdata.keys;

import org.signal.libsignal.protocol.IdentityKey;

/** The identity key last seen for an address name (the same for all its devices). */
public record IdentityStoreRecord(String address, IdentityKey identityKey, long timestamp) {
}
