// Stand-in for the service library's story: a file or text attachment, optionally for a group.
package org.whispersystems.signalservice.api.messages;

import com.google.protobuf.ByteString;
import java.util.Optional;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.StoryMessage;

public class SignalServiceStoryMessage {

    private final byte[] profileKey;
    private final SignalServiceGroupV2 group;
    private final SignalServiceAttachment file;
    private final SignalServiceTextAttachment text;
    private final boolean allowsReplies;

    private SignalServiceStoryMessage(byte[] profileKey, SignalServiceGroupV2 group, SignalServiceAttachment file,
                              SignalServiceTextAttachment text, boolean allowsReplies) {
        this.profileKey = profileKey;
        this.group = group;
        this.file = file;
        this.text = text;
        this.allowsReplies = allowsReplies;
    }

    public static SignalServiceStoryMessage forFileAttachment(byte[] profileKey, SignalServiceGroupV2 group,
                                                              SignalServiceAttachmentPointer file, boolean allowsReplies) {
        return new SignalServiceStoryMessage(profileKey, group, file, null, allowsReplies);
    }

    public static SignalServiceStoryMessage forTextAttachment(byte[] profileKey, SignalServiceGroupV2 group,
                                                              SignalServiceTextAttachment text, boolean allowsReplies) {
        return new SignalServiceStoryMessage(profileKey, group, null, text, allowsReplies);
    }

    public Optional<SignalServiceGroupV2> getGroupContext() {
        return Optional.ofNullable(group);
    }

    public Optional<SignalServiceAttachment> getFileAttachment() {
        return Optional.ofNullable(file);
    }

    public Optional<SignalServiceTextAttachment> getTextAttachment() {
        return Optional.ofNullable(text);
    }

    public StoryMessage toProto() {
        StoryMessage.Builder b = StoryMessage.newBuilder().setAllowsReplies(allowsReplies);
        if (profileKey != null) b.setProfileKey(ByteString.copyFrom(profileKey));
        if (group != null) b.setGroup(group.toProto());
        if (file != null) b.setFileAttachment(file.asPointer().toProto());
        if (text != null) b.setTextAttachment(text.toProto());
        return b.build();
    }
}
