package io.pelvilin.clientdata;

/** Badges of users. Nothing is stored for them yet; it is handed to the user service. */
public class BadgeData extends Dao {

    /**
     * Holds only the shared bean and defines no queries of its own.
     */
    public BadgeData(SqliteStorageBean bean) {
        super(bean);
    }
}
