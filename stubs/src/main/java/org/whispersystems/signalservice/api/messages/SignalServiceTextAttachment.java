// Stand-in for the service library's text story attachment (wraps the wire TextAttachment).
package org.whispersystems.signalservice.api.messages;

import java.util.Optional;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.TextAttachment;

public record SignalServiceTextAttachment(TextAttachment toProto) {

    public Optional<String> getText() {
        return toProto.hasText() ? Optional.of(toProto.getText()) : Optional.empty();
    }
}
