package io.pelvilin.clientdata.sticker;

/** A sticker of a pack; path is its local file. */
public record StickerRecord(StickerPackKey pack, int stickerId, String emoji, String path) {
}
