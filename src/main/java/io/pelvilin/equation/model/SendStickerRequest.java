package io.pelvilin.equation.model;

import java.nio.file.Path;

/**
 * A sticker to send: its pack (id and key), its id in the pack, its emoji and the local image file.
 */
public record SendStickerRequest(byte[] packId, byte[] packKey, int stickerId, String emoji, Path file, String contentType) {
}
