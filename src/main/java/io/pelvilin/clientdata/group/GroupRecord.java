/*
 * Holds one group row with its recipient, key bytes, metadata, revision and member list, and
 * rebuilds a libsignal GroupIdentifier from the stored identifier bytes when asked.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.util.List;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.whispersystems.signalservice.api.push.DistributionId;

/** A v2 group as last read from the group server. */
public record GroupRecord(GroupKey key, RecipientRecord recipient, byte[] masterKeyBytes, byte[] groupIdentifierBytes,
        DistributionId distributionId, String title, String description, String avatarPath, int revision,
        List<MembershipRecord> members) {

    /**
     * Parses groupIdentifierBytes anew on every call; bytes the library rejects surface as
     * IllegalStateException, so callers never handle the checked exception.
     */
    public GroupIdentifier getGroupIdentifier() {
        try {
            return new GroupIdentifier(groupIdentifierBytes);
        } catch (InvalidInputException e) {
            throw new IllegalStateException(e);
        }
    }
}
