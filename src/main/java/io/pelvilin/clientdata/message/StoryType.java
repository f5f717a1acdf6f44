package io.pelvilin.clientdata.message;

/** Whether a message is a story, and which kind. */
public enum StoryType {
    /**
     * NONE marks a plain message; all other values are stories.
     */
    NONE, STORY_WITH_REPLIES, STORY_WITHOUT_REPLIES, TEXT_STORY_WITH_REPLIES, TEXT_STORY_WITHOUT_REPLIES
}
