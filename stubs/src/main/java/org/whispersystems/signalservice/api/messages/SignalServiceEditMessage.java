// Stand-in for the service library's edit of an earlier sent data message.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.internal.push.SignalServiceProtos.EditMessage;

public record SignalServiceEditMessage(long targetSentTimestamp, SignalServiceDataMessage dataMessage) {

    public EditMessage toProto() {
        return EditMessage.newBuilder().setTargetSentTimestamp(targetSentTimestamp).setDataMessage(dataMessage.toProto()).build();
    }
}
