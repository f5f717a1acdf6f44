package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeoutException;

/**
 * Reads the stored files of attachments.
 */
public class AttachmentUtil {

    /** How long to wait for a file that is still being downloaded. */
    static final long WAIT_MILLIS = 10_000;

    private AttachmentUtil() {
    }

    /**
     * Opens the stored file of the attachment, waiting for it while its download has not finished.
     */
    public static InputStream getInputStream(AttachmentRecord record) throws IOException, TimeoutException {
        // With no path there is no file to wait for, so this fails at once instead of after the
        // timeout.
        if (record == null || record.path() == null) {
            throw new IOException("Attachment " + (record == null ? "without a row" : record.key()) + " has no local file");
        }
        Path file = Path.of(record.path());
        // The deadline is fixed once. Polling every 100 ms, the wait can exceed WAIT_MILLIS by up
        // to one sleep.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!Files.exists(file)) {
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException("Attachment file " + file + " did not appear");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored before wrapping, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            }
        }
        // The caller owns and must close the returned stream.
        return Files.newInputStream(file);
    }

    /**
     * The bytes of the stream read at once into memory, so the result has all of them available.
     */
    public static InputStream getAvailableInputStream(InputStream in) throws IOException {
        // The given stream is closed even when reading fails. The whole content is held in memory.
        try (in) {
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }
}
