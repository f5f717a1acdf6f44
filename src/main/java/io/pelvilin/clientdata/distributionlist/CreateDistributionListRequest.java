/*
 * Carries what DistributionListData.create needs for a new list, and the Builder lets callers set
 * only some fields. Unset fields default to an empty recipient set and PrivacyMode.UNKNOWN, while
 * the name stays null.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.Set;

public record CreateDistributionListRequest(String name, Set<RecipientKey> recipients, DistributionListDbRecord.PrivacyMode privacyMode) {

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each setter returns the builder so calls chain, and the recipient set passed in is kept as
     * given.
     */
    public static class Builder {

        private String name;
        private Set<RecipientKey> recipients = Set.of();
        private DistributionListDbRecord.PrivacyMode privacyMode = DistributionListDbRecord.PrivacyMode.UNKNOWN;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder recipients(Set<RecipientKey> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder privacyMode(DistributionListDbRecord.PrivacyMode privacyMode) {
            this.privacyMode = privacyMode;
            return this;
        }

        public CreateDistributionListRequest build() {
            return new CreateDistributionListRequest(name, recipients, privacyMode);
        }
    }
}
