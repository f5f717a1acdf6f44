/*
 * Restores a zip from BackupExporter. importBackup reads the entries in one pass: it copies the
 * database entry to a temp file, takes the old storage root from the root entry and writes other
 * entries under the current root, rejecting names that leave it. restore then attaches that copy
 * and, in one transaction under the connection's lock, replaces each table outside KEEP with the
 * backup's rows, rewriting TEXT values that start with the old root. The temp database is deleted
 * whether the restore succeeds or fails.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.backup.BackupExporter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Restores a backup made by BackupExporter into this store: its files go under this storage root,
 * and every table of its database replaces the one here, except the device's own account
 * values and protocol state (KEEP). Of the key values, the preferences are taken over. Paths under
 * the old storage root are moved to this one.
 */
public class BackupImporter {

    private static final Logger LOG = Logger.getLogger(BackupImporter.class.getName());
    /**
     * Compared exactly with the backup's table names; kv is still partly restored by the
     * preference insert at the end of restore.
     */
    static final Set<String> KEEP = Set.of("kv", "protocol");

    private final SqliteStorageBean bean;

    public BackupImporter(SqliteStorageBean bean) {
        this.bean = bean;
    }

    public void importBackup(InputStream backup) throws IOException, SQLException {
        // Absolute and normalized, so the startsWith test on entry targets compares paths of the
        // same form.
        Path root = bean.getStorageRoot().toAbsolutePath().normalize();
        // The database must be a file of its own to be attached, so its entry is copied here
        // first.
        Path db = Files.createTempFile("equation-import", ".db");
        String oldRoot = null;
        try (ZipInputStream in = new ZipInputStream(backup)) {
            // restore runs only after all entries are read, so oldRoot is known wherever its entry
            // sits; with no root entry it stays null and no paths are rewritten.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(BackupExporter.DB_ENTRY)) {
                    Files.copy(in, db, StandardCopyOption.REPLACE_EXISTING);
                } else if (e.getName().equals(BackupExporter.ROOT_ENTRY)) {
                    oldRoot = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } else {
                    Path target = root.resolve(e.getName()).normalize();
                    // normalize removes .. segments, so a name like ../x resolves outside root and
                    // is rejected before it is written; entries read earlier are already on disk.
                    if (!target.startsWith(root)) {
                        throw new IOException("Backup entry outside the storage root: " + e.getName());
                    }
                    // Creates any missing directories of nested entries before the copy.
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            restore(db, oldRoot, root.toString());
        } finally {
            // Runs after restore and after any failure, so the temp copy does not outlive the
            // call.
            Files.deleteIfExists(db);
        }
    }

    private void restore(Path db, String oldRoot, String newRoot) throws SQLException {
        Connection c = bean.connection();
        // Other code that locks the connection waits while bak is attached and the transaction is
        // open.
        synchronized (c) {
            try (Statement st = c.createStatement()) {
                // The path is embedded as an SQL literal, so single quotes in it are doubled.
                st.execute("ATTACH DATABASE '" + db.toString().replace("'", "''") + "' AS bak");
                try {
                    List<String> tables = new ArrayList<>();
                    // The table list is read before BEGIN, and SQLite's internal tables are left
                    // out by their sqlite_ prefix.
                    try (ResultSet rs = st.executeQuery("SELECT name FROM bak.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")) {
                        while (rs.next()) {
                            tables.add(rs.getString(1));
                        }
                    }
                    // One transaction: a failure in any table undoes every delete and insert,
                    // leaving main as it was.
                    st.execute("BEGIN");
                    try {
                        for (String t : tables) {
                            if (KEEP.contains(t)) {
                                continue;
                            }
                            List<String> text = new ArrayList<>();
                            List<String> columns = new ArrayList<>();
                            // Columns come from the backup's table, so main needs each of them;
                            // columns only in main get their defaults on insert.
                            try (ResultSet rs = st.executeQuery("PRAGMA bak.table_info(\"" + t + "\")")) {
                                while (rs.next()) {
                                    columns.add("\"" + rs.getString("name") + "\"");
                                    // Only columns declared TEXT, in any case, are checked for the
                                    // old root.
                                    if ("TEXT".equalsIgnoreCase(rs.getString("type"))) {
                                        text.add(columns.get(columns.size() - 1));
                                    }
                                }
                            }
                            String cols = String.join(", ", columns);
                            // Delete and then insert replaces the whole table instead of merging
                            // rows.
                            st.execute("DELETE FROM main.\"" + t + "\"");
                            st.execute("INSERT INTO main.\"" + t + "\" (" + cols + ") SELECT " + cols + " FROM bak.\"" + t + "\"");
                            if (oldRoot != null && !oldRoot.equals(newRoot)) {
                                for (String col : text) {
                                    // Keeps the part after the old root and puts the new root in
                                    // front. Example: old /a/st, new /b, value /a/st/x.jpg: substr
                                    // from 6 gives /x.jpg, so the value becomes /b/x.jpg.
                                    st.execute("UPDATE main.\"" + t + "\" SET " + col + " = '" + newRoot.replace("'", "''") + "' || substr("
                                            + col + ", " + (oldRoot.length() + 1) + ") WHERE substr(" + col + ", 1, " + oldRoot.length()
                                            + ") = '" + oldRoot.replace("'", "''") + "'");
                                }
                            }
                            LOG.info("Restored table " + t);
                        }
                        // Only rows with store = 'preference' are copied from the backup's kv,
                        // replacing rows of main on conflict; other kv rows stay.
                        st.execute("INSERT OR REPLACE INTO main.kv SELECT * FROM bak.kv WHERE store = 'preference'");
                        st.execute("COMMIT");
                    } catch (SQLException ex) {
                        // ROLLBACK comes before the rethrow so the connection is not left inside
                        // an open transaction.
                        st.execute("ROLLBACK");
                        throw ex;
                    }
                } finally {
                    // Detach runs even after a rollback, so a later import can attach bak again.
                    st.execute("DETACH DATABASE bak");
                }
            }
        }
    }
}
