/*
 * Builds an in-memory zip backup and moves encrypted backups to and from the server through a
 * PushServiceSocket. The zip holds a VACUUM INTO snapshot of the SQLite connection, the absolute
 * storage root path, and every regular file under that root apart from the database files. Uploads
 * register the backup public key first, then seal the zip with AES-GCM under the backup key and
 * prefix the random nonce; getBackup splits off that nonce and decrypts. The backup key is
 * recomputed from the account's master key by HMAC-SHA256 whenever it is needed, so every
 * key-dependent call fails with IOException while no master key is stored.
 */
package io.pelvilin.equation.backup;

import com.gluonhq.snl.NetworkAPI;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.internal.KeyUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ecc.Curve;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.internal.push.PushServiceSocket;

/**
 * Makes and moves backups. A backup is a zip of a snapshot of the store's database (DB_ENTRY),
 * the storage root it came from (ROOT_ENTRY) and the files under that root (attachments,
 * avatars, stickers). Cloud backups are encrypted with the backup key, which derives from the
 * account's master key.
 */
public class BackupExporter {

    private static final Logger LOG = Logger.getLogger(BackupExporter.class.getName());
    public static final String DB_ENTRY = "equation.db", ROOT_ENTRY = "root";
    /**
     * Length of the AES-GCM nonce. It is the first 12 bytes of every uploaded blob, and the
     * ciphertext follows it.
     */
    private static final int NONCE = 12;

    private final SqliteStorageBean bean;
    private final PushServiceSocket socket;

    public BackupExporter(EquationManager manager, SqliteStorageBean bean, NetworkAPI networkAPI) {
        this.bean = bean;
        this.socket = new PushServiceSocket(networkAPI);
    }

    /** Fails when the account has no master key, so no backup key. */
    public void enableBackup() throws IOException {
        backupKey();
        LOG.info("Backups enabled");
    }

    /** The public key the server checks our backup requests with, or null when none is set. */
    public byte[] getAuthCredentials() throws IOException {
        try {
            // A non-success HTTP response means no key is set and gives null; any other
            // IOException propagates.
            return socket.getBackupPublicKey();
        } catch (NonSuccessfulResponseCodeException ex) {
            return null;
        }
    }

    /** Registers the public key of the key pair that derives from the backup key. */
    public void setPublicKey() throws IOException, InvalidKeyException {
        // The 32-byte HMAC output serves directly as the curve private key, so the registered
        // public key always matches the current master key.
        socket.setBackupPublicKey(Curve.decodePrivatePoint(backupKey()).publicKey().serialize());
    }

    public InputStream createBackup() throws IOException, SQLException {
        Path root = bean.getStorageRoot();
        // The temp file only reserves a unique name; it is deleted so that VACUUM INTO creates the
        // file itself.
        Path snapshot = Files.createTempFile("equation", ".db");
        Files.delete(snapshot);
        try {
            Connection c = bean.connection();
            // Holds the connection's monitor during the copy, so other code that synchronizes on
            // the same connection waits until the snapshot is complete.
            synchronized (c) {
                try (Statement st = c.createStatement()) {
                    // The path goes into an SQL string literal, so single quotes are doubled: a
                    // path containing a'b is written as a''b.
                    st.execute("VACUUM INTO '" + snapshot.toString().replace("'", "''") + "'");
                }
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(root)) {
                add(out, DB_ENTRY, snapshot);
                // The absolute root path is stored as UTF-8 text in its own entry, next to the
                // database.
                out.putNextEntry(new ZipEntry(ROOT_ENTRY));
                out.write(root.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)
                        .filter(f -> !f.getFileName().toString().startsWith(DB_ENTRY))::iterator) {
                    // Entry names are relative to the root and use forward slashes, so a Windows
                    // path a\b.jpg becomes a/b.jpg.
                    add(out, root.relativize(f).toString().replace('\\', '/'), f);
                }
            }
            LOG.info("Backup of " + zip.size() + " bytes created");
            // The whole zip is held in memory and returned as a byte stream.
            return new ByteArrayInputStream(zip.toByteArray());
        } finally {
            // The snapshot file is removed whether the zip was built or an exception occurred.
            Files.deleteIfExists(snapshot);
        }
    }

    public void uploadBackup(InputStream backup) throws IOException, InvalidKeyException, GeneralSecurityException {
        byte[] plain;
        try (backup) {
            plain = backup.readAllBytes();
        }
        // The public key is registered before each upload, so the server can check requests even
        // after the master key changed.
        setPublicKey();
        byte[] nonce = new byte[NONCE];
        // A fresh random nonce is used for each upload, because GCM must never reuse a nonce under
        // the same key.
        new SecureRandom().nextBytes(nonce);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plain);
        // Layout: nonce, then ciphertext with its 16-byte tag. For example, a 1000-byte zip gives
        // 1016 sealed bytes and a 1028-byte upload.
        byte[] data = Arrays.copyOf(nonce, NONCE + sealed.length);
        System.arraycopy(sealed, 0, data, NONCE, sealed.length);
        socket.uploadBackup(data);
        LOG.info("Backup uploaded");
    }

    /** The cloud backup, decrypted. */
    public InputStream getBackup() throws IOException, GeneralSecurityException {
        byte[] data = socket.downloadBackup();
        // The first 12 bytes are taken as the nonce and the rest is decrypted. A tampered blob or
        // a different key fails the GCM tag check with a GeneralSecurityException.
        return new ByteArrayInputStream(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, NONCE)).doFinal(data, NONCE, data.length - NONCE));
    }

    public InputStream getBackup(Path path) throws IOException {
        return Files.newInputStream(path);
    }

    /** Copies an uploaded attachment into the backup media of the account. */
    public void copyMedia(AttachmentRecord attachment) throws NonSuccessfulResponseCodeException {
        if (attachment.remoteId() == null) {
            // An attachment without a remote id was never uploaded, so this is reported as a 404
            // response error.
            throw new NonSuccessfulResponseCodeException(404, "Attachment " + attachment.key() + " is not on the CDN");
        }
        socket.copyMediaToBackup(attachment.remoteId(), mediaId(attachment.remoteId()));
    }

    public List<String> listMedia() {
        try {
            List<String> media = socket.listBackupMedia();
            LOG.info("Backup media: " + media);
            return media;
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Cannot list the backup media", ex);
            // A failed listing is logged and gives an immutable empty list instead of an
            // exception.
            return List.of();
        }
    }

    private static void add(ZipOutputStream out, String name, Path file) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file, out);
        out.closeEntry();
    }

    private static String mediaId(String remoteId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(remoteId.getBytes(StandardCharsets.UTF_8));
            // The first 15 bytes of the SHA-256 hash encode to exactly 20 unpadded URL-safe Base64
            // characters.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, 15));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private byte[] backupKey() throws IOException {
        byte[] masterKey = bean.account().getMasterKey();
        if (masterKey == null) {
            throw new IOException("No master key, so no backup key");
        }
        // HMAC-SHA256 always yields 32 bytes, so the backup key is an AES-256 key and a 32-byte
        // curve private key.
        return KeyUtil.hmacSha256(masterKey, "Backup Key");
    }

    private Cipher cipher(int mode, byte[] nonce) throws IOException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit authentication tag, which adds 16 bytes to the ciphertext.
        cipher.init(mode, new SecretKeySpec(backupKey(), "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }
}
