/*
 * Keeps sticker packs, found by their hex pack id. insertPack adds a pack and reports its row key.
 * removePack deletes a pack's stickers and then the pack. findAll lists every pack by row id.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.sql.SQLException;
import java.util.List;

public class StickerPackData extends Dao {

    public StickerPackData(SqliteStorageBean bean) {
        super(bean);
    }

    /** Stores the pack once; returns its key. */
    public StickerPackKey insertPack(String packId, String packKey, String title, String author) {
        // A row that collides with a constraint is skipped rather than failing. The SELECT that
        // follows reads the key by pack_id whether or not this call inserted.
        update("INSERT OR IGNORE INTO sticker_pack (pack_id, pack_key, title, author) VALUES (?, ?, ?, ?)", packId, packKey, title, author);
        return one("SELECT id FROM sticker_pack WHERE pack_id = ?", rs -> new StickerPackKey(rs.getLong(1)), packId);
    }

    /** Removes the pack (packId in hex) and its stickers. */
    public void removePack(String packId) {
        // Stickers go first, while the subquery can still find the pack row that maps pack_id to
        // their key.
        update("DELETE FROM sticker WHERE pack_id IN (SELECT id FROM sticker_pack WHERE pack_id = ?)", packId);
        update("DELETE FROM sticker_pack WHERE pack_id = ?", packId);
    }

    public List<StickerPackRecord> findAll() throws SQLException {
        return listChecked("SELECT * FROM sticker_pack ORDER BY id", rs -> new StickerPackRecord(new StickerPackKey(rs.getLong("id")),
                rs.getString("pack_id"), rs.getString("pack_key"), rs.getString("title"), rs.getString("author")));
    }
}
