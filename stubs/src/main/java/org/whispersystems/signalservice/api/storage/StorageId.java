// Stand-in for the service library's id of one storage service record: its raw bytes and record type.
package org.whispersystems.signalservice.api.storage;

import java.util.Arrays;

public final class StorageId {

    public static final int CONTACT = 1, GROUPV2 = 3, ACCOUNT = 4;

    private final int type;
    private final byte[] raw;

    private StorageId(int type, byte[] raw) {
        this.type = type;
        this.raw = raw.clone();
    }

    public static StorageId forContact(byte[] raw) {
        return new StorageId(CONTACT, raw);
    }

    public static StorageId forGroupV2(byte[] raw) {
        return new StorageId(GROUPV2, raw);
    }

    public static StorageId forAccount(byte[] raw) {
        return new StorageId(ACCOUNT, raw);
    }

    public static StorageId forType(byte[] raw, int type) {
        return new StorageId(type, raw);
    }

    public int getType() {
        return type;
    }

    public byte[] getRaw() {
        return raw.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageId s && s.type == type && Arrays.equals(s.raw, raw);
    }

    @Override
    public int hashCode() {
        return 31 * type + Arrays.hashCode(raw);
    }
}
