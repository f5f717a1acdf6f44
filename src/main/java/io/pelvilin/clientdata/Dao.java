/*
 * Gives the data classes shared JDBC helpers over the single connection of a SqliteStorageBean.
 * list, one, insert and update each prepare a statement, bind its arguments and run it while
 * holding the connection's monitor. Subclasses read rows through a Row mapper and get
 * IllegalStateException instead of SQLException, except from listChecked. Because the lock is the
 * connection object itself, callers can synchronize on it to make several calls one unit, as
 * insert does.
 */
package io.pelvilin.clientdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;

/** Base of the data classes: the shared connection and small statement helpers. */
public abstract class Dao {

    /**
     * Maps the current row of a result set; it is called once per row while the loop owns the
     * cursor, so it must not move it.
     */
    @FunctionalInterface
    public interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * The store whose connection every helper uses; subclasses also reach other data classes
     * through it.
     */
    protected final SqliteStorageBean bean;

    protected Dao(SqliteStorageBean bean) {
        this.bean = bean;
    }

    /**
     * Collects all rows in result order; the statement and result set are closed by
     * try-with-resources even if the mapper throws.
     */
    protected <T> List<T> listChecked(String sql, Row<T> row, Object... args) throws SQLException {
        Connection c = bean.connection();
        synchronized (c) {
            try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
                List<T> out = new ArrayList<>();
                while (rs.next()) {
                    out.add(row.map(rs));
                }
                return out;
            }
        }
    }

    protected <T> List<T> list(String sql, Row<T> row, Object... args) {
        try {
            return listChecked(sql, row, args);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first row, or null. */
    protected <T> T one(String sql, Row<T> row, Object... args) {
        // An empty result gives null; with several rows, all are mapped and only the first is
        // returned.
        List<T> l = list(sql, row, args);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Runs an insert and returns the new row id. */
    protected long insert(String sql, Object... args) {
        Connection c = bean.connection();
        // The lock is held across both statements so no other insert on this connection runs
        // between them and changes last_insert_rowid; the inner helpers lock again, which Java
        // monitors allow.
        synchronized (c) {
            update(sql, args);
            return one("SELECT last_insert_rowid()", rs -> rs.getLong(1));
        }
    }

    protected int update(String sql, Object... args) {
        Connection c = bean.connection();
        synchronized (c) {
            try (PreparedStatement ps = prepare(c, sql, args)) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A key from a nullable id column. */
    protected static <K> K key(ResultSet rs, String column, LongFunction<K> maker) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull tells a stored 0 from NULL: NULL gives null,
        // and 7 gives maker.apply(7).
        long id = rs.getLong(column);
        return rs.wasNull() ? null : maker.apply(id);
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            // Keys bind as their row id, booleans as 1 or 0 and enums as their name; for example
            // State.RINGING binds as 'RINGING', which readers turn back with valueOf.
            if (a instanceof DbKey k) {
                a = k.id();
            } else if (a instanceof Boolean b) {
                a = b ? 1 : 0;
            } else if (a instanceof Enum<?> e) {
                a = e.name();
            }
            // JDBC parameter indexes start at 1.
            ps.setObject(i + 1, a);
        }
        return ps;
    }
}
