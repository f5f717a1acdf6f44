/*
 * Collects what describes one story, filled through setters: timestamp, expiration, author, where
 * it was sent and its content as a text or a file story. An incoming story uses the group
 * identifier or the distribution list ids, while an outgoing one uses the group and distribution
 * list records. Content and target records are read back as Optional, so an unset one reads as
 * empty rather than null.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.equation.user.UserRecord;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.whispersystems.signalservice.api.messages.SignalServiceTextAttachment;

/**
 * A story, text or file. An incoming story carries the group identifier or the distribution list
 * ids it was sent to; an outgoing one the group and/or distribution list it goes to.
 */
public class Story {

    /**
     * Wraps the library's text attachment that carries a text story's content.
     */
    public record TextStory(SignalServiceTextAttachment attachment) {
    }

    /**
     * Holds a file story's local file, its content type and an optional caption.
     */
    public record FileStory(Path file, String contentType, Optional<String> caption) {
    }

    private long timestamp;
    private long expiration;
    private UserRecord author;
    private GroupIdentifier groupIdentifier;
    /**
     * Starts as an empty list, so the getter returns an empty list rather than null until
     * setDistributionListId runs.
     */
    private List<String> distributionListIds = List.of();
    private TextStory textStory;
    private FileStory fileStory;
    private GroupRecord group;
    private DistributionListDbRecord distributionList;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public UserRecord getAuthor() {
        return author;
    }

    public void setAuthor(UserRecord author) {
        this.author = author;
    }

    public GroupIdentifier groupId() {
        return groupIdentifier;
    }

    public void setGroupIdentifier(GroupIdentifier groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

    public List<String> getDistributionListIds() {
        return distributionListIds;
    }

    /**
     * Replaces the list with the one given and keeps that reference; passing null makes the getter
     * return null.
     */
    public void setDistributionListId(List<String> distributionListIds) {
        this.distributionListIds = distributionListIds;
    }

    /**
     * Nothing stops both text and file content from being set; each getter reports only its own
     * field.
     */
    public Optional<TextStory> getTextStory() {
        return Optional.ofNullable(textStory);
    }

    public void setTextStory(TextStory textStory) {
        this.textStory = textStory;
    }

    public Optional<FileStory> getFileStory() {
        return Optional.ofNullable(fileStory);
    }

    public void setFileStory(FileStory fileStory) {
        this.fileStory = fileStory;
    }

    public Optional<GroupRecord> group() {
        return Optional.ofNullable(group);
    }

    public void setGroup(GroupRecord group) {
        this.group = group;
    }

    public Optional<DistributionListDbRecord> distributionList() {
        return Optional.ofNullable(distributionList);
    }

    public void setDistributionList(DistributionListDbRecord distributionList) {
        this.distributionList = distributionList;
    }
}
