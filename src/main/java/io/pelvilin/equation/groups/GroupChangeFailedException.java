package io.pelvilin.equation.groups;

/**
 * The group server refused a group change.
 */
public class GroupChangeFailedException extends Exception {

    /**
     * Checked, so every caller must handle the refusal; the cause keeps the underlying failure.
     */
    public GroupChangeFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
