// Stand-in for the service library's group context of a message: master key, revision and optional change.
package org.whispersystems.signalservice.api.messages;

import com.google.protobuf.ByteString;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.GroupContextV2;

public record SignalServiceGroupV2(GroupMasterKey getMasterKey, int getRevision, byte[] groupChange) {

    public GroupContextV2 toProto() {
        GroupContextV2.Builder b = GroupContextV2.newBuilder()
                .setMasterKey(ByteString.copyFrom(getMasterKey.serialize())).setRevision(getRevision);
        if (groupChange != null) b.setGroupChange(ByteString.copyFrom(groupChange));
        return b.build();
    }
}
