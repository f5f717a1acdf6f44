/*
 * Wraps a sticker_pack row id as a DbKey that ties stickers to their pack.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.DbKey;

public record StickerPackKey(long id) implements DbKey {
}
