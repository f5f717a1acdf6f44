package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.message.MessageKey;

/** An attachment of a message: where it is on the CDN and, once there, the local file (path). */
public record AttachmentRecord(AttachmentKey key, MessageKey messageKey, String contentType, String fileName, long size,
        int encryptedSize, String path, int cdnNumber, String remoteId, byte[] remoteKey, byte[] digest) {
}
