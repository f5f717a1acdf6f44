// Stand-in for the service library's attachment that is still a local stream.
package org.whispersystems.signalservice.api.messages;

import java.io.InputStream;
import java.util.Optional;

public class SignalServiceAttachmentStream extends SignalServiceAttachment {

    private final InputStream inputStream;
    private final long length;
    private final Optional<String> caption;

    public SignalServiceAttachmentStream(InputStream inputStream, String contentType, long length, Optional<String> caption) {
        super(contentType);
        this.inputStream = inputStream;
        this.length = length;
        this.caption = caption;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getLength() {
        return length;
    }

    public Optional<String> getCaption() {
        return caption;
    }
}
