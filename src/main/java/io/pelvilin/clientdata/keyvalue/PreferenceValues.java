/*
 * Reads and writes boolean settings in the "preference" section of the kv table, stored as the
 * text "true" or "false". getPreferences bundles the two known flags, each defaulting to true when
 * unset, and storeAccountRecord overwrites them from a storage-service account record.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;
import org.whispersystems.signalservice.api.storage.SignalAccountRecord;

/** The "preference" key/value store: settings of the account and of this device. */
public class PreferenceValues extends KeyValues {

    public static final String READ_RECEIPTS = "read_receipts";
    public static final String TYPING_INDICATORS = "typing_indicators";

    public PreferenceValues(SqliteStorageBean bean) {
        super(bean, "preference");
    }

    public Preferences getPreferences() {
        return new Preferences(getBoolean(READ_RECEIPTS, true), getBoolean(TYPING_INDICATORS, true));
    }

    /** Takes over the settings that the account record of the storage service carries. */
    public void storeAccountRecord(SignalAccountRecord record) {
        // Each setting is copied only when the proto marks it present, so a record without it
        // keeps the local value.
        if (record.getProto().hasReadReceipts()) {
            putBoolean(READ_RECEIPTS, record.getProto().getReadReceipts());
        }
        if (record.getProto().hasTypingIndicators()) {
            putBoolean(TYPING_INDICATORS, record.getProto().getTypingIndicators());
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String s = getString(key);
        // Boolean.parseBoolean reads any text other than "true", ignoring case, as false, so an
        // unexpected stored value gives false, not the default.
        return s == null ? defaultValue : Boolean.parseBoolean(s);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }
}
