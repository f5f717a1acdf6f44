package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;

/** The parts of the own user row that the account shows. */
public record AccountPart(UserKey userKey, RecipientKey recipientKey, String e164, byte[] profileKey,
        String givenName, String familyName, String about, String aboutEmoji) {
}
