package io.pelvilin.equation.util;

import io.pelvilin.clientdata.recipient.RecipientKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Avatars are files under storageRoot/avatars, named by the id of the recipient they belong to.
 */
public class AvatarHelper {

    private final Path avatarDir;

    public AvatarHelper(Path storageRoot) {
        this.avatarDir = storageRoot.resolve("avatars");
    }

    /**
     * Where the avatar of this recipient is or would be stored.
     */
    public Path getAvatarFile(RecipientKey recipientKey) {
        // Named by the numeric id with no extension, e.g. id 7 gives storageRoot/avatars/7.
        return avatarDir.resolve(String.valueOf(recipientKey.id()));
    }

    /**
     * Stores the stream as the avatar of this recipient, replacing an older one.
     */
    public Path setAvatar(RecipientKey recipientKey, InputStream in) throws IOException {
        // Only a write creates the directory. getAvatarFile may point into a directory that does
        // not exist yet.
        Files.createDirectories(avatarDir);
        Path file = getAvatarFile(recipientKey);
        // The stream is closed here even if the copy fails, so the caller must not reuse it.
        try (in) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
