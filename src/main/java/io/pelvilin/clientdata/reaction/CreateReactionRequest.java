/*
 * Carries one author's emoji reaction to a message, with its timestamp, for
 * ReactionData.addReaction.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

public record CreateReactionRequest(MessageKey messageKey, RecipientKey authorKey, String emoji, long timestamp) {
}
