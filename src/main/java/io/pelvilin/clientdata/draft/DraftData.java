/*
 * Keeps a draft per channel. updateDraft writes it with INSERT OR REPLACE, stamped with the
 * current time. Reads return an Optional that is empty when no row exists, and clearDraft deletes
 * the row.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import java.util.Optional;

public class DraftData extends Dao {

    public DraftData(SqliteStorageBean bean) {
        super(bean);
    }

    public Optional<DraftRecord> findDraftForChannel(ChannelKey channel) {
        // The record takes the channel key that was passed in rather than one read from the row.
        return Optional.ofNullable(one("SELECT body, timestamp FROM draft WHERE channel_id = ?",
                rs -> new DraftRecord(channel, rs.getString(1), rs.getLong(2)), channel));
    }

    public void updateDraft(ChannelKey channel, UpdateDraftRequest request) {
        update("INSERT OR REPLACE INTO draft (channel_id, body, timestamp) VALUES (?, ?, ?)", channel, request.body(),
                System.currentTimeMillis());
    }

    public void clearDraft(ChannelKey channel) {
        update("DELETE FROM draft WHERE channel_id = ?", channel);
    }
}
