package io.pelvilin.clientdata;

/** A key of a stored row: the row id. */
public interface DbKey {
    /**
     * The SQLite row id; Dao binds every key by this value.
     */
    long id();
}
