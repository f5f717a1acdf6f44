// Stand-in for the service library's received envelope with the time the server delivered it.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Envelope;

public record SignalServiceEnvelope(Envelope getEnvelope, long getServerDeliveredTimestamp) {

    public byte[] getContent() {
        return getEnvelope.getContent().toByteArray();
    }

    public long getTimestamp() {
        return getEnvelope.getTimestamp();
    }

    public int getType() {
        return getEnvelope.getType().getNumber();
    }
}
