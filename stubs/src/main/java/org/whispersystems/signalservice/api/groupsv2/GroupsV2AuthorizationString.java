// Stand-in for the service library's group authorization: names the group (by its public identifier) the caller acts on.
package org.whispersystems.signalservice.api.groupsv2;

import java.util.HexFormat;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

public record GroupsV2AuthorizationString(String groupId) {

    public GroupsV2AuthorizationString(GroupSecretParams params) {
        this(HexFormat.of().formatHex(params.getPublicParams().getGroupIdentifier().serialize()));
    }
}
