/*
 * Keeps canvas versions of channels. createCanvas inserts a row with the author also as the first
 * editor. updateCanvas overwrites the editor, body, ranges and version of one row in place. Body
 * ranges live in a single text column, written through BodyRange.encode and read through
 * BodyRange.decode.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class CanvasData extends Dao {

    public CanvasData(SqliteStorageBean bean) {
        super(bean);
    }

    private static CanvasDbRecord row(ResultSet rs) throws SQLException {
        return new CanvasDbRecord(new CanvasKey(rs.getLong("id")), new ChannelKey(rs.getLong("channel_id")), rs.getString("identifier"),
                key(rs, "author_id", RecipientKey::new), key(rs, "editor_id", RecipientKey::new), rs.getString("body"),
                BodyRange.decode(rs.getString("body_ranges")), rs.getLong("version"));
    }

    public List<CanvasDbRecord> getByChannel(ChannelKey channel) {
        // Highest version first, and ties by newest row id, so the first element is the latest
        // version.
        return list("SELECT * FROM canvas WHERE channel_id = ? ORDER BY version DESC, id DESC", CanvasData::row, channel);
    }

    public CanvasDbRecord findByKey(CanvasKey key) {
        // A null key gives null without running a query.
        return key == null ? null : one("SELECT * FROM canvas WHERE id = ?", CanvasData::row, key);
    }

    public CanvasKey createCanvas(CreateCanvasRequest r) {
        // The author binds twice, as author_id and as the initial editor_id.
        return new CanvasKey(insert("INSERT INTO canvas (channel_id, identifier, author_id, editor_id, body, body_ranges, version) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", r.channelKey(), r.identifier(), r.author(), r.author(), r.body(),
                BodyRange.encode(r.bodyRanges()), r.version()));
    }

    public void updateCanvas(UpdateCanvasRequest r) {
        // The version is stored exactly as the caller passes it; no comparison with the stored
        // version is made.
        update("UPDATE canvas SET editor_id = ?, body = ?, body_ranges = ?, version = ? WHERE id = ?", r.editor(), r.body(),
                BodyRange.encode(r.bodyRanges()), r.version(), r.key());
    }
}
