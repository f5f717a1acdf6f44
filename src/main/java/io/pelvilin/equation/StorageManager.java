/*
 * Pushes local edits of the account record and of contact records to the storage service. Each
 * public setter hands a builder edit to updateAccountRecord or updateContactRecord, which wrap it
 * in a Change for update. update fetches the manifest and the old record, applies the edit and
 * writes the result under a fresh random 16-byte id. It drops the old id and writes a manifest one
 * version higher, and tries again when the write comes back non-empty. The storage key is derived
 * from the master key on first use, then cached on the manager and saved to the store.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.model.Account;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.storage.SignalAccountRecord;
import org.whispersystems.signalservice.api.storage.SignalContactRecord;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.SignalStorageRecord;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.protos.AccountRecord;
import org.whispersystems.signalservice.internal.storage.protos.ContactRecord;

/**
 * Writes local changes to the storage service. A changed record is written under a new id, the
 * old one is deleted, and a manifest of the next version lists the ids; on a version conflict
 * (another device wrote meanwhile) the change is made again on the newer state.
 */
public class StorageManager {

    private static final Logger LOG = Logger.getLogger(StorageManager.class.getName());
    /**
     * Counts all tries, the first included: with 3, two conflicts still get a third try, and a
     * third conflict ends in IOException.
     */
    static final int MAX_ATTEMPTS = 3;

    private final EquationManager manager;
    private final SqliteStorageBean bean;
    /**
     * Source of the random bytes for each new record id, see newRaw.
     */
    private final SecureRandom random = new SecureRandom();

    public StorageManager(EquationManager manager) {
        this.manager = manager;
        this.bean = manager.getSqliteStorageBean();
    }

    /** The storage key of an account derives from its master key. */
    public static StorageKey storageKeyFrom(byte[] masterKey) {
        // HMAC-SHA256 of the master key over a fixed label, so every device holding the same
        // master key derives the same storage key.
        return new StorageKey(KeyUtil.hmacSha256(masterKey, "Storage Service Encryption"));
    }

    public void setStoriesDisabled(boolean disabled) throws IOException, InvalidKeyException {
        // Only the stories flag changes; the other fields are copied from the existing account
        // record when there is one.
        updateAccountRecord(b -> b.setStoriesDisabled(disabled));
    }

    /** The account record takes the profile key, username and username link of the account. */
    public void updateStorageAccount(Account account) throws IOException, InvalidKeyException {
        updateAccountRecord(b -> {
            // A null profile key leaves whatever profile key the record already holds.
            if (account.getProfileKey() != null) {
                b.setProfileKey(ByteString.copyFrom(account.getProfileKey()));
            }
            // A null username clears both username and link. The link step below runs afterwards,
            // so a non-null link is still written into the record.
            if (account.getUsername() == null) {
                b.clearUsername().clearUsernameLink();
            } else {
                b.setUsername(account.getUsername());
            }
            if (account.getUsernameLink() != null) {
                b.setUsernameLink(AccountRecord.UsernameLink.newBuilder()
                        .setEntropy(ByteString.copyFrom(account.getUsernameLink().getEntropy()))
                        .setServerId(ByteString.copyFrom(uuidBytes(account.getUsernameLink().getServerId())))
                        .setColor(account.getUsernameLink().getColor()));
            }
        });
    }

    public void updateNickName(StorageId storageId, String given, String family, String note) throws IOException, InvalidKeyException {
        updateContactRecord(storageId, b -> {
            // Null clears a field instead of leaving it unchanged, so callers must pass the
            // current values of the fields they want to keep.
            if (given == null) b.clearNickGivenName(); else b.setNickGivenName(given);
            if (family == null) b.clearNickFamilyName(); else b.setNickFamilyName(family);
            if (note == null) b.clearNote(); else b.setNote(note);
        });
    }

    public void setMuteUntil(StorageId storageId, long muteUntil) throws IOException, InvalidKeyException {
        updateContactRecord(storageId, b -> b.setMuteUntil(muteUntil));
    }

    private void updateAccountRecord(Consumer<AccountRecord.Builder> change) throws IOException, InvalidKeyException {
        update(null, records -> {
            // The list holds at most the one record read for the manifest's account id, or is
            // empty when the manifest lists none; then the edit starts from an empty builder.
            Optional<SignalAccountRecord> old = records.stream().map(SignalStorageRecord::getAccount).flatMap(Optional::stream).findFirst();
            AccountRecord.Builder b = old.map(r -> r.getProto().toBuilder()).orElseGet(AccountRecord::newBuilder);
            change.accept(b);
            // Every write gets a new id; update deletes the old one in the same write.
            return SignalStorageRecord.forAccount(new SignalAccountRecord(StorageId.forAccount(newRaw()), b.build()));
        });
    }

    /** A contact not yet on the storage service starts from what the store knows of it. */
    private void updateContactRecord(StorageId storageId, Consumer<ContactRecord.Builder> change) throws IOException, InvalidKeyException {
        update(storageId, records -> {
            Optional<SignalContactRecord> old = records.stream().map(SignalStorageRecord::getContact).flatMap(Optional::stream).findFirst();
            // Falls back to localContact, which throws IOException when the store has no matching
            // contact, so nothing is written.
            ContactRecord.Builder b = old.isPresent() ? old.get().getProto().toBuilder() : localContact(storageId);
            change.accept(b);
            return SignalStorageRecord.forContact(new SignalContactRecord(StorageId.forContact(newRaw()), b.build()));
        });
    }

    private ContactRecord.Builder localContact(StorageId storageId) throws IOException {
        // The lookup runs from the raw storage id to the recipient and then to the user; a miss at
        // either step, or a user without an ACI, stops the update.
        RecipientKey recipient = bean.getRecipientData().findByStorageId(storageId.getRaw());
        UserDbRecord user = recipient == null ? null : bean.getUserData().findByRecipientKey(recipient);
        if (user == null || user.aci() == null) {
            throw new IOException("No contact with storage id " + storageId);
        }
        ContactRecord.Builder b = ContactRecord.newBuilder().setAci(user.aci().toString());
        if (user.e164() != null) b.setE164(user.e164());
        if (user.profileKey() != null) b.setProfileKey(ByteString.copyFrom(user.profileKey()));
        if (user.profileGivenName() != null) b.setGivenName(user.profileGivenName());
        if (user.profileFamilyName() != null) b.setFamilyName(user.profileFamilyName());
        return b;
    }

    /**
     * Unlike java.util.function.Function, apply may throw IOException, which lets localContact's
     * failure propagate out of update.
     */
    @FunctionalInterface
    private interface Change {
        SignalStorageRecord apply(List<SignalStorageRecord> current) throws IOException;
    }

    /**
     * Reads the record to change (the given id, or the account record when it is null), writes its
     * changed copy and the next manifest.
     */
    private void update(StorageId id, Change change) throws IOException, InvalidKeyException {
        StorageKey key = storageKey();
        SignalServiceAccountManager am = manager.getAccountManager();
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            // With no manifest yet, the loop starts from version 0 with no ids, so the first write
            // is version 1.
            SignalStorageManifest manifest = am.getStorageManifest(key).orElse(new SignalStorageManifest(0, List.of()));
            // A contact id is reused only if the current manifest lists it; otherwise the record
            // counts as new and nothing is deleted. A null id means the manifest's account id.
            StorageId old = id != null ? (manifest.getStorageIds().contains(id) ? id : null) : manifest.getAccountStorageId().orElse(null);
            // The read is skipped when there is no old record to start from.
            List<SignalStorageRecord> current = old == null ? List.of() : am.readStorageRecords(key, List.of(old));
            SignalStorageRecord record = change.apply(current);
            List<StorageId> ids = new ArrayList<>(manifest.getStorageIds());
            ids.remove(old);
            ids.add(record.getId());
            // Example: a manifest at version 7 is written as 8. A non-empty answer means another
            // device wrote 8 first, and the next round reloads the manifest and record before
            // editing again.
            SignalStorageManifest next = new SignalStorageManifest(manifest.getVersion() + 1, ids);
            // An empty result means the manifest was accepted; the old record id, when present, is
            // deleted in the same call.
            if (am.writeStorageRecords(key, next, List.of(record), old == null ? List.of() : List.of(old)).isEmpty()) {
                LOG.info("Storage manifest now at version " + next.getVersion());
                return;
            }
            LOG.info("Storage manifest conflict at version " + next.getVersion() + ", attempt " + attempt);
        }
        // Reached only after MAX_ATTEMPTS conflicts in a row.
        throw new IOException("Storage service keeps changing, gave up after " + MAX_ATTEMPTS + " attempts");
    }

    /** The known storage key, else the one of the master key; none -> InvalidKeyException. */
    private StorageKey storageKey() throws InvalidKeyException {
        // Derives and persists the key only when none is cached and the account has a master key.
        if (manager.storageKey == null && bean.account().getMasterKey() != null) {
            manager.storageKey = storageKeyFrom(bean.account().getMasterKey());
            bean.storage().setStorageKey(manager.storageKey);
        }
        if (manager.storageKey == null) {
            throw new InvalidKeyException("No storage key known");
        }
        return manager.storageKey;
    }

    private byte[] newRaw() {
        // 16 random bytes per record, so a changed record never reuses its previous id.
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        return raw;
    }

    private static byte[] uuidBytes(UUID u) {
        // Most significant half first, in ByteBuffer's default big-endian order.
        return ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }
}
