package io.pelvilin.equation.model;

import java.nio.file.Path;

/**
 * What to do with the history when a device is linked: import the cloud backup, import a backup
 * file (backupPath), or ask the primary device for a transfer.
 */
public class DeviceLinkOptions {

    /**
     * The flags are independent: nothing here checks that only one is set, or that backupPath is
     * given.
     */
    private final boolean cloudImport;
    private final boolean fileImport;
    private final boolean transfer;
    private final Path backupPath;

    public DeviceLinkOptions(boolean cloudImport, boolean fileImport, boolean transfer, Path backupPath) {
        this.cloudImport = cloudImport;
        this.fileImport = fileImport;
        this.transfer = transfer;
        this.backupPath = backupPath;
    }

    public boolean isCloudImport() {
        return cloudImport;
    }

    public boolean isFileImport() {
        return fileImport;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public Path getBackupPath() {
        return backupPath;
    }
}
