// Stand-in for the service library's pointer to an uploaded attachment (wraps the wire AttachmentPointer).
package org.whispersystems.signalservice.api.messages;

import java.util.Optional;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.AttachmentPointer;

public class SignalServiceAttachmentPointer extends SignalServiceAttachment {

    private final AttachmentPointer proto;

    public SignalServiceAttachmentPointer(AttachmentPointer proto) {
        super(proto.getContentType());
        this.proto = proto;
    }

    public AttachmentPointer toProto() {
        return proto;
    }

    public String getCdnKey() {
        return proto.getCdnKey();
    }

    public int getSize() {
        return proto.getSize();
    }

    public Optional<String> getCaption() {
        return proto.hasCaption() ? Optional.of(proto.getCaption()) : Optional.empty();
    }

    public Optional<String> getFileName() {
        return proto.hasFileName() ? Optional.of(proto.getFileName()) : Optional.empty();
    }
}
