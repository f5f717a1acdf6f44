/*
 * Collects the column values of a new message through setters; MessageData.insertMessage reads the
 * package-private fields directly and writes them as one row.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

/** The values of a new message row; timestamp is the sent time. */
public class InsertMessageRequest {

    /**
     * Becomes the date_sent column, by which the MessageData queries sort and filter a
     * conversation.
     */
    long timestamp;
    UserKey senderKey;
    RecipientKey receiverKey;
    String body;
    List<BodyRange> bodyRanges;
    /**
     * Left at 0, insertMessage substitutes the current time when the row is written.
     */
    long dateReceived;
    int expiresIn;
    /**
     * Defaults to NONE, the value the story, expiry and count queries treat as an ordinary
     * message.
     */
    StoryType storyType = StoryType.NONE;
    /**
     * Encoded into a single text column at insert; null stays null.
     */
    InfoMessage infoMessage;
    boolean read;
    boolean viewOnce;
    int flags;
    /**
     * Stored as original_id; null leaves that column empty.
     */
    MessageKey originalMessageKey;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSenderKey(UserKey senderKey) {
        this.senderKey = senderKey;
    }

    public void setReceiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges;
    }

    public void setDateReceived(long dateReceived) {
        this.dateReceived = dateReceived;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setStoryType(StoryType storyType) {
        this.storyType = storyType;
    }

    public void setInfoMessage(InfoMessage infoMessage) {
        this.infoMessage = infoMessage;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setViewOnce(boolean viewOnce) {
        this.viewOnce = viewOnce;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setOriginalMessageKey(MessageKey originalMessageKey) {
        this.originalMessageKey = originalMessageKey;
    }
}
