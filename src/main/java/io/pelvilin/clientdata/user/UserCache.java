package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.SqliteStorageBean;

/** Gives the own user: the row whose ACI is the account's. */
public class UserCache {

    private final SqliteStorageBean bean;

    public UserCache(SqliteStorageBean bean) {
        this.bean = bean;
    }

    /**
     * Reads the row on every call. Returns null while no user row has the account's ACI.
     */
    public UserDbRecord getSelf() {
        return bean.getUserData().findByAci(bean.account().getAci());
    }
}
