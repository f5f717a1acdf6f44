// Stand-in for the service library's attachment: either a pointer to CDN bytes or a local stream.
package org.whispersystems.signalservice.api.messages;

public abstract class SignalServiceAttachment {

    private final String contentType;

    SignalServiceAttachment(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isPointer() {
        return this instanceof SignalServiceAttachmentPointer;
    }

    public SignalServiceAttachmentPointer asPointer() {
        return (SignalServiceAttachmentPointer) this;
    }

    public SignalServiceAttachmentStream asStream() {
        return (SignalServiceAttachmentStream) this;
    }
}
