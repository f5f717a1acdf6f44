/*
 * Reads the SQL script once, at construction, and splits it at the first line whose trimmed text
 * is "-- initialize". runPostInit passes the part before that line to the bean's executeScript,
 * and runInitialize passes the part after it. Without a marker the whole file is the post-init
 * part and the initialize part is empty. Both parts have their comment lines removed first.
 */
package io.pelvilin.equation.bot;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.WaveStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs the SQL script named by the system property wave.runscript against the store: the
 * statements before a line "-- initialize" after post-init, the rest after initialize.
 */
public class SomeScript {

    private static final Logger LOG = Logger.getLogger(SomeScript.class.getName());
    static final String INITIALIZE_MARKER = "-- initialize";

    private final SqliteStorageBean bean;
    private final String postInitPart;
    private final String initializePart;

    public SomeScript(SqliteStorageBean bean, WaveStore aciStore) throws IOException {
        this.bean = bean;
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("wave.runscript")));
        // Lines are trimmed before the search, and only the first match counts. For example, the
        // lines "a;", "  -- initialize" and "b;" give marker 1, so "a;" runs after post-init and
        // "b;" after initialize.
        int marker = lines.stream().map(String::trim).toList().indexOf(INITIALIZE_MARKER);
        int split = marker < 0 ? lines.size() : marker;
        this.postInitPart = sql(lines.subList(0, split));
        this.initializePart = marker < 0 ? "" : sql(lines.subList(marker + 1, lines.size()));
    }

    /** The lines without the comment lines. */
    private static String sql(List<String> lines) {
        // Drops each line that starts with "--" after trimming, including any later marker lines.
        // Comments that follow SQL on the same line are kept, and the remaining lines are joined
        // with newlines.
        return String.join("\n", lines.stream().filter(l -> !l.trim().startsWith("--")).toList());
    }

    public void runPostInit() throws SQLException {
        LOG.info("Running the post-init part of the script");
        bean.executeScript(postInitPart);
    }

    public void runInitialize() throws SQLException {
        LOG.info("Running the initialize part of the script");
        bean.executeScript(initializePart);
    }
}
