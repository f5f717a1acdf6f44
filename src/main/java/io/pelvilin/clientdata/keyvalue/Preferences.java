package io.pelvilin.clientdata.keyvalue;

/** The account settings the client shows. */
public record Preferences(boolean readReceipts, boolean typingIndicators) {
}
