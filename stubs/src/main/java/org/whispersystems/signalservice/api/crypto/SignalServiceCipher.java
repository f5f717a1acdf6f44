// Stand-in for the service library's message cipher: message encryption is not rebuilt, the envelope carries the Content itself.
package org.whispersystems.signalservice.api.crypto;

import com.google.protobuf.InvalidProtocolBufferException;
import org.signal.libsignal.metadata.ProtocolDuplicateMessageException;
import org.signal.libsignal.metadata.ProtocolInvalidMessageException;
import org.signal.libsignal.metadata.ProtocolNoSessionException;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.SignalSessionLock;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Envelope;

public class SignalServiceCipher {

    public SignalServiceCipher(SignalServiceAddress localAddress, int localDeviceId, SignalServiceAccountDataStore store,
                               SignalSessionLock lock, CertificateValidator validator) {
    }

    /**
     * No decryption happens: the envelope content is parsed as plaintext Content, and no session,
     * sealed-sender unwrapping or sender-certificate check is done, so the store, lock and
     * validator passed to the constructor are never used, unlike the library's cipher.
     */
    public SignalServiceCipherResult decrypt(Envelope envelope, long serverDeliveredTimestamp)
            throws ProtocolNoSessionException, ProtocolInvalidMessageException, ProtocolDuplicateMessageException {
        ServiceId source = ServiceId.parseOrNull(envelope.getSourceServiceId());
        try {
            if (source == null) throw new InvalidMessageException("envelope without a valid source");
            Content content = Content.parseFrom(envelope.getContent());
            return new SignalServiceCipherResult(content,
                    new SignalServiceCipherResult.Metadata(source, envelope.getSourceDevice()));
        } catch (InvalidProtocolBufferException e) {
            throw new ProtocolInvalidMessageException(new InvalidMessageException(e.getMessage()), envelope.getSourceServiceId(), envelope.getSourceDevice());
        } catch (InvalidMessageException e) {
            throw new ProtocolInvalidMessageException(e, envelope.getSourceServiceId(), envelope.getSourceDevice());
        }
    }
}
