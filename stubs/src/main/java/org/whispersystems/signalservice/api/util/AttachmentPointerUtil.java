// Stand-in for the service library's conversion of wire attachment pointers.
package org.whispersystems.signalservice.api.util;

import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.AttachmentPointer;

public final class AttachmentPointerUtil {

    private AttachmentPointerUtil() {
    }

    public static SignalServiceAttachmentPointer createSignalAttachmentPointer(AttachmentPointer pointer) throws InvalidMessageStructureException {
        if (!pointer.hasCdnKey()) throw new InvalidMessageStructureException("attachment pointer without cdn key");
        return new SignalServiceAttachmentPointer(pointer);
    }
}
