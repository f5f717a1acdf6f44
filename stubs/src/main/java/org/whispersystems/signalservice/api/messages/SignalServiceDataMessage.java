// Stand-in for the service library's outgoing data message, built into the wire DataMessage.
package org.whispersystems.signalservice.api.messages;

import com.google.protobuf.ByteString;
import java.util.List;
import java.util.Optional;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.BodyRange;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Canvas;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.DataMessage;

public class SignalServiceDataMessage {

    private final DataMessage proto;
    private final SignalServiceGroupV2 group;

    private SignalServiceDataMessage(DataMessage proto, SignalServiceGroupV2 group) {
        this.proto = proto;
        this.group = group;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public DataMessage toProto() {
        return proto;
    }

    public long getTimestamp() {
        return proto.getTimestamp();
    }

    public Optional<SignalServiceGroupV2> getGroupContext() {
        return Optional.ofNullable(group);
    }

    public static class Builder {

        private final DataMessage.Builder b = DataMessage.newBuilder().setTimestamp(System.currentTimeMillis());
        private SignalServiceGroupV2 group;

        public Builder withBody(String body) {
            if (body != null) b.setBody(body);
            return this;
        }

        public Builder withAttachments(List<SignalServiceAttachmentPointer> attachments) {
            attachments.forEach(a -> b.addAttachments(a.toProto()));
            return this;
        }

        public Builder withQuote(Quote quote) {
            DataMessage.Quote.Builder q = DataMessage.Quote.newBuilder().setId(quote.getId())
                    .setAuthorAci(quote.getAuthor().toString()).addAllBodyRanges(quote.bodyRanges)
                    .setType(DataMessage.Quote.Type.valueOf(quote.type.name()));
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
            this.group = group;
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
            return new SignalServiceDataMessage(b.build(), group);
        }
    }

    public static class Quote {

        public enum Type { NORMAL, GIFT_BADGE }

        private final long id;
        private final ServiceId author;
        private final String text;
        private final Type type;
        private final List<BodyRange> bodyRanges;

        public Quote(long id, ServiceId author, String text, List<?> attachments, List<?> mentions, Type type, List<BodyRange> bodyRanges) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.type = type;
            this.bodyRanges = bodyRanges;
        }

        public long getId() {
            return id;
        }

        public ServiceId getAuthor() {
            return author;
        }

        public String getText() {
            return text;
        }
    }

    public record RemoteDelete(long targetSentTimestamp) {
    }

    public record Reaction(String emoji, boolean remove, ServiceId targetAuthor, long targetSentTimestamp) {
    }

    public static class Sticker {

        private final byte[] packId, packKey;
        private final int stickerId;
        private final String emoji;
        private final SignalServiceAttachmentPointer attachment;

        public Sticker(byte[] packId, byte[] packKey, int stickerId, String emoji, SignalServiceAttachmentPointer attachment) {
            this.packId = packId;
            this.packKey = packKey;
            this.stickerId = stickerId;
            this.emoji = emoji;
            this.attachment = attachment;
        }

        public byte[] getPackId() {
            return packId;
        }

        public byte[] getPackKey() {
            return packKey;
        }

        public int getStickerId() {
            return stickerId;
        }

        public String getEmoji() {
            return emoji;
        }

        public SignalServiceAttachmentPointer getAttachment() {
            return attachment;
        }
    }
}
