// Stand-in for the service library's attachment that is still a local stream.
package org.whispersystems.signalservice.api.messages;

import java.util.Optional;

public class SignalServiceAttachmentStream extends SignalServiceAttachment {

    private final Optional<String> caption;

    public SignalServiceAttachmentStream(String contentType, Optional<String> caption) {
        super(contentType);
        this.caption = caption;
    }

    public Optional<String> getCaption() {
        return caption;
    }
}
