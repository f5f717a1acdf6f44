/*
 * Holds the current stage of a backup export in a JavaFX property that starts as null;
 * updateStatus sets it, and listeners attached through status() are told of each change of value.
 */
package io.pelvilin.equation.backup;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Progress of a backup export, observable through status().
 */
public class BackupStatus {

    public enum Status { PREPARE, CREATE, UPLOAD, WRITE, DONE, ERROR }

    private final ObjectProperty<Status> status = new SimpleObjectProperty<>();

    public void updateStatus(Status newStatus) {
        status.set(newStatus);
    }

    public ObjectProperty<Status> status() {
        return status;
    }
}
