package io.pelvilin.equation.model;

/**
 * An event for the client. Codes: 2 = storage sync finished.
 */
public record SignalEvent(int code) {
}
