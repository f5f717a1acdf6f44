package io.pelvilin.equation.model;

import java.nio.file.Path;

/**
 * A file sent or received with a message. caption may be null.
 */
public record Attachment(Path file, String contentType, long size, String fileName, String caption) {

    /**
     * Size and file name are read from the file at construction; a missing file gives size 0.
     */
    public Attachment(Path file, String contentType) {
        this(file, contentType, file.toFile().length(), file.getFileName().toString(), null);
    }
}
