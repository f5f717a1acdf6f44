// Stand-in for the service library's id of a story distribution list (a UUID).
package org.whispersystems.signalservice.api.push;

import java.util.UUID;

public record DistributionId(UUID asUuid) {

    public static DistributionId from(UUID uuid) {
        return new DistributionId(uuid);
    }

    public static DistributionId from(String uuid) {
        return new DistributionId(UUID.fromString(uuid));
    }

    @Override
    public String toString() {
        return asUuid.toString();
    }
}
