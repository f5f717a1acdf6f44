/*
 * Stores single stickers under a pack key and lists a pack's stickers by sticker id. Each
 * StickerRecord is built from the given pack key plus three selected columns.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.sql.SQLException;
import java.util.List;

public class StickerData extends Dao {

    public StickerData(SqliteStorageBean bean) {
        super(bean);
    }

    public void addSticker(StickerPackKey pack, int stickerId, String emoji, String path) {
        update("INSERT INTO sticker (pack_id, sticker_id, emoji, path) VALUES (?, ?, ?, ?)", pack, stickerId, emoji, path);
    }

    public List<StickerRecord> findByPack(StickerPackKey pack) throws SQLException {
        // Uses listChecked, so an SQLException reaches the caller instead of being handled in the
        // Dao.
        return listChecked("SELECT sticker_id, emoji, path FROM sticker WHERE pack_id = ? ORDER BY sticker_id",
                rs -> new StickerRecord(pack, rs.getInt(1), rs.getString(2), rs.getString(3)), pack);
    }
}
