// Stand-in for the service library's decryption result: the content and who sent it.
package org.whispersystems.signalservice.api.crypto;

import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Content;

public record SignalServiceCipherResult(Content getContent, Metadata getMetadata) {

    public record Metadata(ServiceId getSourceServiceId, int getSourceDeviceId) {
    }
}
