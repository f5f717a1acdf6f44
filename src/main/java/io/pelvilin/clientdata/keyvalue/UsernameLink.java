package io.pelvilin.clientdata.keyvalue;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/** The link to the own username: entropy (the key of the encrypted username), server id and colour. */
public final class UsernameLink {

    private final byte[] entropy;
    private final UUID serverId;
    private final int color;

    public UsernameLink(byte[] entropy, UUID serverId, int color) {
        this.entropy = entropy;
        this.serverId = serverId;
        this.color = color;
    }

    public byte[] getEntropy() {
        return entropy;
    }

    public UUID getServerId() {
        return serverId;
    }

    public int getColor() {
        return color;
    }

    /** The shareable link: base64url of entropy followed by the server id bytes. */
    public String getLink() {
        // Entropy, then the server id as two big-endian longs. For example, 32 bytes of entropy
        // give 48 bytes, which encode to 64 base64url characters without padding.
        ByteBuffer b = ByteBuffer.allocate(entropy.length + 16).put(entropy)
                .putLong(serverId.getMostSignificantBits()).putLong(serverId.getLeastSignificantBits());
        return "https://signal.me/#eu/" + Base64.getUrlEncoder().withoutPadding().encodeToString(b.array());
    }
}
