// Stand-in for the service library's reading of received content parts.
package org.whispersystems.signalservice.api.messages;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.api.util.AttachmentPointerUtil;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.StoryMessage;

public final class SignalServiceContent {

    private SignalServiceContent() {
    }

    public static SignalServiceStoryMessage createStoryMessage(StoryMessage story) throws InvalidMessageStructureException {
        SignalServiceGroupV2 group = null;
        if (story.hasGroup()) {
            try {
                group = new SignalServiceGroupV2(new GroupMasterKey(story.getGroup().getMasterKey().toByteArray()),
                        story.getGroup().getRevision(), null);
            } catch (InvalidInputException e) {
                throw new InvalidMessageStructureException("invalid group master key in story");
            }
        }
        byte[] profileKey = story.hasProfileKey() ? story.getProfileKey().toByteArray() : null;
        if (story.hasFileAttachment()) {
            return SignalServiceStoryMessage.forFileAttachment(profileKey, group,
                    AttachmentPointerUtil.createSignalAttachmentPointer(story.getFileAttachment()), story.getAllowsReplies());
        }
        if (story.hasTextAttachment()) {
            return SignalServiceStoryMessage.forTextAttachment(profileKey, group,
                    new SignalServiceTextAttachment(story.getTextAttachment()), story.getAllowsReplies());
        }
        throw new InvalidMessageStructureException("story without attachment");
    }
}
