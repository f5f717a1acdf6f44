package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

/**
 * An emoji reaction of reactor to the message with key messageKey in the conversation thread.
 */
public record ReactionRecord(MessageKey messageKey, RecipientKey thread, RecipientKey reactor, String emoji, long timestamp) {
}
