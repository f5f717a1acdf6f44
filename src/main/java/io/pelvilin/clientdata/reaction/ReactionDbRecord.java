package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

/** The one reaction of an author on a message. */
public record ReactionDbRecord(MessageKey messageKey, RecipientKey authorKey, String emoji, long timestamp) {
}
