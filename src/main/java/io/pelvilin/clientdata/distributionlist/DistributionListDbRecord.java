/*
 * Holds a list with its recipient resolved and its members as recipient keys, sorted by id when
 * read; PrivacyMode is stored by name.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.util.List;

/** A story distribution list; distributionId is a UUID string. */
public record DistributionListDbRecord(DistributionListKey key, RecipientRecord recipient, String name, String distributionId,
        PrivacyMode privacyMode, List<RecipientKey> recipients) {

    public enum PrivacyMode {
        UNKNOWN, ONLY_WITH, ALL_EXCEPT, ALL
    }
}
