/*
 * Records a reaction change through the storage bean's reaction data and passes it to the listener
 * as a ReactionRecord. It can also rebuild such a record from a stored reaction row. Both methods
 * use the bean and listener given at construction, and the listener may be null.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.reaction.CreateReactionRequest;
import io.pelvilin.clientdata.reaction.ReactionDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.ReactionRecord;

/**
 * Stores reactions and tells the listener about them.
 */
public class ReactionService {

    private final SqliteStorageBean bean;
    private final MessagingClient listener;

    public ReactionService(SqliteStorageBean bean, MessagingClient listener) {
        this.bean = bean;
        this.listener = listener;
    }

    /**
     * Stores (or, with remove, deletes) the reaction of reactor on the target message in the
     * conversation thread, and tells the listener when there is one.
     */
    public void storeAndNotifyReaction(String emoji, boolean remove, MessageKey target, RecipientKey thread,
            RecipientKey reactor, long timestamp) {
        if (remove) {
            // Removal selects the row by target and reactor only, so the emoji does not pick which
            // row goes, though the listener still receives the emoji passed in.
            bean.getReactionData().removeReaction(target, reactor);
        } else {
            bean.getReactionData().addReaction(new CreateReactionRequest(target, reactor, emoji, timestamp));
        }
        // With no listener the reaction is still stored; only the notification is skipped.
        if (listener != null) {
            listener.gotReaction(new ReactionRecord(target, thread, reactor, emoji, timestamp), remove);
        }
    }

    public ReactionRecord getReactionRecordFromDb(ReactionDbRecord db) {
        MessageDbRecord message = bean.getMessageData().findByKey(db.messageKey());
        // The conversation comes from the receiver key of the reacted-to message row; when that
        // row is not found the thread is null and the rest comes from the reaction row.
        return new ReactionRecord(db.messageKey(), message == null ? null : message.receiverKey(), db.authorKey(),
                db.emoji(), db.timestamp());
    }
}
