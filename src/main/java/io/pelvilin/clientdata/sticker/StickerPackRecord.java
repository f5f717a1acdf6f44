package io.pelvilin.clientdata.sticker;

/** A sticker pack; packId and packKey are hex strings. */
public record StickerPackRecord(StickerPackKey key, String packId, String packKey, String title, String author) {
}
