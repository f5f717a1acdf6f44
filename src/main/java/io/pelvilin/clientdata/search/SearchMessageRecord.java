package io.pelvilin.clientdata.search;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

/** A message whose body matched a search. */
public record SearchMessageRecord(MessageKey messageKey, RecipientKey receiverKey, UserKey senderKey, String body, long dateSent) {
}
