// Stand-in for the service library's outgoing data message, built into the wire DataMessage.
package org.whispersystems.signalservice.api.messages;

import com.google.protobuf.ByteString;
import java.util.List;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.BodyRange;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Canvas;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.DataMessage;

public record SignalServiceDataMessage(DataMessage toProto) {

    public static Builder newBuilder() {
        return new Builder();
    }

    public long getTimestamp() {
        return toProto.getTimestamp();
    }

    public static class Builder {

        private final DataMessage.Builder b = DataMessage.newBuilder().setTimestamp(System.currentTimeMillis());

        public Builder withBody(String body) {
            if (body != null) b.setBody(body);
            return this;
        }

        public Builder withAttachments(List<SignalServiceAttachmentPointer> attachments) {
            attachments.forEach(a -> b.addAttachments(a.toProto()));
            return this;
        }

        public Builder withQuote(Quote quote) {
            // The quote's attachments and mentions are ignored in this stub, so they never reach
            // the wire quote; the service library puts quoted attachments and mention ranges into
            // the quote it sends.
            DataMessage.Quote.Builder q = DataMessage.Quote.newBuilder().setId(quote.getId())
                    .setAuthorAci(quote.getAuthor().toString()).addAllBodyRanges(quote.bodyRanges())
                    .setType(DataMessage.Quote.Type.valueOf(quote.type().name()));
            if (quote.getText() != null) q.setText(quote.getText());
            b.setQuote(q);
            return this;
        }

        public Builder withSticker(Sticker s) {
            b.setSticker(DataMessage.Sticker.newBuilder().setPackId(ByteString.copyFrom(s.getPackId()))
                    .setPackKey(ByteString.copyFrom(s.getPackKey())).setStickerId(s.getStickerId())
                    .setEmoji(s.getEmoji() == null ? "" : s.getEmoji()).setData(s.getAttachment().toProto()));
            return this;
        }

        public Builder withReaction(Reaction r) {
            b.setReaction(DataMessage.Reaction.newBuilder().setEmoji(r.emoji()).setRemove(r.remove())
                    .setTargetAuthorAci(r.targetAuthor().toString()).setTargetSentTimestamp(r.targetSentTimestamp()));
            return this;
        }

        public Builder withRemoteDelete(RemoteDelete delete) {
            b.setDelete(DataMessage.Delete.newBuilder().setTargetSentTimestamp(delete.targetSentTimestamp()));
            return this;
        }

        public Builder asGroupMessage(SignalServiceGroupV2 group) {
            b.setGroupV2(group.toProto());
            return this;
        }

        public Builder withExpiration(int seconds) {
            b.setExpireTimer(seconds);
            return this;
        }

        public Builder asExpirationUpdate(boolean update) {
            b.setFlags(update ? b.getFlags() | DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE
                    : b.getFlags() & ~DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE);
            return this;
        }

        public Builder withProfileKey(byte[] profileKey) {
            if (profileKey != null) b.setProfileKey(ByteString.copyFrom(profileKey));
            return this;
        }

        public Builder withTimestamp(long timestamp) {
            b.setTimestamp(timestamp);
            return this;
        }

        public Builder asViewOnce(boolean viewOnce) {
            b.setIsViewOnce(viewOnce);
            return this;
        }

        public Builder withBodyRanges(List<BodyRange> ranges) {
            b.addAllBodyRanges(ranges);
            return this;
        }

        public Builder withCanvas(Canvas canvas) {
            b.setCanvas(canvas);
            return this;
        }

        public SignalServiceDataMessage build() {
            return new SignalServiceDataMessage(b.build());
        }
    }

    public record Quote(long getId, ServiceId getAuthor, String getText, List<?> attachments, List<?> mentions, Type type,
                        List<BodyRange> bodyRanges) {

        public enum Type { NORMAL, GIFT_BADGE }
    }

    public record RemoteDelete(long targetSentTimestamp) {
    }

    public record Reaction(String emoji, boolean remove, ServiceId targetAuthor, long targetSentTimestamp) {
    }

    public record Sticker(byte[] getPackId, byte[] getPackKey, int getStickerId, String getEmoji, SignalServiceAttachmentPointer getAttachment) {
    }
}
