/*
 * Maps the users table, in which each row is tied to a CONTACT recipient that create makes through
 * RecipientData. Lookups go by row key, ACI, PNI or recipient. The store methods merge incoming
 * identities, storage-service records and fetched profiles into existing rows, or create new ones.
 * Methods that look up and then create hold the lock of the bean's connection, so the lookup and
 * the create run as one step against the other methods here that take it. storeProfile and
 * storeAccountRecord reach that lock through getUserForServiceId and store.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.ProfileCipher;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.storage.SignalAccountRecord;
import org.whispersystems.signalservice.api.storage.SignalContactRecord;

public class UserData extends Dao {

    private static final Logger LOG = Logger.getLogger(UserData.class.getName());

    public UserData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * The stored sealed_sender_mode must be a SealedSenderMode name, or valueOf throws; a non-zero
     * hidden reads as true.
     */
    private static UserDbRecord row(ResultSet rs) throws SQLException {
        return new UserDbRecord(new UserKey(rs.getLong("id")), new RecipientKey(rs.getLong("recipient_id")),
                ServiceId.ACI.parseOrNull(rs.getString("aci")), ServiceId.PNI.parseOrNull(rs.getString("pni")),
                rs.getString("e164"), rs.getBytes("profile_key"), rs.getString("given_name"), rs.getString("family_name"),
                rs.getString("about"), rs.getString("about_emoji"), SealedSenderMode.valueOf(rs.getString("sealed_sender_mode")),
                rs.getInt("hidden") != 0);
    }

    /**
     * Service ids are stored as their toString text; null stays null, so an unknown ACI or PNI
     * column stays NULL.
     */
    private static String id(ServiceId serviceId) {
        return serviceId == null ? null : serviceId.toString();
    }

    public UserDbRecord findByKey(UserKey key) {
        return one("SELECT * FROM users WHERE id = ?", UserData::row, key);
    }

    public UserDbRecord findByAci(ServiceId.ACI aci) {
        // A null ACI returns null without a query, since aci = NULL would match no row anyway.
        return aci == null ? null : one("SELECT * FROM users WHERE aci = ?", UserData::row, id(aci));
    }

    public UserDbRecord findByRecipientKey(RecipientKey key) {
        return one("SELECT * FROM users WHERE recipient_id = ?", UserData::row, key);
    }

    public List<UserDbRecord> findAll() throws SQLException {
        return listChecked("SELECT * FROM users ORDER BY id", UserData::row);
    }

    /** The user with this ACI or PNI, or null. */
    public UserKey getByServiceId(ServiceId serviceId) {
        // The same text is bound to both columns, so one query finds the row whether the id is an
        // ACI or a PNI.
        return serviceId == null ? null
                : one("SELECT id FROM users WHERE aci = ? OR pni = ?", rs -> new UserKey(rs.getLong(1)), id(serviceId), id(serviceId));
    }

    /** The user with this service id; a new user (with recipient and channel) when there is none. */
    public UserDbRecord getUserForServiceId(ServiceId serviceId) {
        if (serviceId == null) {
            return null;
        }
        // Holding the connection's lock keeps another synchronized method here from creating the
        // same user between this lookup and the create.
        synchronized (bean.connection()) {
            UserKey key = getByServiceId(serviceId);
            // The pattern matches choose the column: an ACI fills aci and a PNI fills pni, leaving
            // the other null. The row is read back, so the caller gets the stored record rather
            // than only its key.
            return findByKey(key != null ? key : create(serviceId instanceof ServiceId.ACI a ? a : null,
                    serviceId instanceof ServiceId.PNI p ? p : null, null, null));
        }
    }

    private UserKey create(ServiceId.ACI aci, ServiceId.PNI pni, String e164, byte[] storageId) {
        // The recipient comes first because the user row needs its key; RecipientData.create also
        // gives it a channel and, for a null storageId, a random storage id.
        RecipientKey recipient = bean.getRecipientData().create(RecipientRecord.Type.CONTACT, storageId);
        return new UserKey(insert("INSERT INTO users (recipient_id, aci, pni, e164) VALUES (?, ?, ?, ?)",
                recipient, id(aci), id(pni), e164));
    }

    /** Stores a user by ACI; an existing row gets the number only when updateE164 is set. */
    public UserKey store(ServiceId.ACI aci, String e164, boolean updateE164) {
        synchronized (bean.connection()) {
            UserDbRecord user = findByAci(aci);
            if (user == null) {
                return create(aci, null, e164, null);
            }
            // Both conditions must hold: a null number never clears a stored one, and without
            // updateE164 an existing number stays. A new row gets e164 either way.
            if (updateE164 && e164 != null) {
                update("UPDATE users SET e164 = ? WHERE id = ?", e164, user.key());
            }
            return user.key();
        }
    }

    /** Stores a user whose ACI, PNI and number belong together (e.g. the own account). */
    public UserKey storePniVerified(ServiceId.ACI aci, ServiceId.PNI pni, String number) {
        synchronized (bean.connection()) {
            UserKey key = getByServiceId(aci);
            UserKey byPni = getByServiceId(pni);
            // With no row for the ACI, a row known only by the PNI is taken over and receives the
            // ACI below.
            if (key == null) {
                key = byPni;
            } else if (byPni != null && !byPni.equals(key)) {
                // When the ACI and the PNI sit on different rows, the PNI row loses its PNI.
                // Example: ACI on row 5 and PNI on row 9: row 9 gets pni NULL, then row 5 is
                // updated with aci, pni and number.
                update("UPDATE users SET pni = NULL WHERE id = ?", byPni);
            }
            if (key == null) {
                return create(aci, pni, number, null);
            }
            // COALESCE keeps the stored number when number is null; aci and pni are overwritten in
            // this update.
            update("UPDATE users SET aci = ?, pni = ?, e164 = COALESCE(?, e164) WHERE id = ?", id(aci), id(pni), number, key);
            return key;
        }
    }

    public void setProfileKey(UserKey key, ProfileKey profileKey) {
        // profileKey must not be null; its serialized bytes are what is stored.
        update("UPDATE users SET profile_key = ? WHERE id = ?", profileKey.serialize(), key);
    }

    public void setProfileName(UserKey key, String givenName, String familyName) {
        update("UPDATE users SET given_name = ?, family_name = ? WHERE id = ?", givenName, familyName, key);
    }

    /** Stores a fetched profile: the key it was read with and its fields, decrypted with that key. */
    public void storeProfile(ServiceId.ACI aci, SignalServiceProfile profile, byte[] profileKey) {
        // getUserForServiceId creates a missing user, so a profile can be stored for an ACI not
        // seen before.
        UserKey key = getUserForServiceId(aci).key();
        String name = null;
        String about = null;
        String aboutEmoji = null;
        // On a failure, fields decrypted before it keep their values and later ones stay null. The
        // update below still runs, so stored names and about are replaced by whatever was
        // decrypted.
        try {
            ProfileCipher cipher = new ProfileCipher(new ProfileKey(profileKey));
            name = decrypt(cipher, profile.getName());
            about = decrypt(cipher, profile.getAbout());
            aboutEmoji = decrypt(cipher, profile.getAboutEmoji());
        } catch (InvalidInputException | IOException e) {
            LOG.log(Level.WARNING, "Cannot decrypt the profile of " + aci, e);
        }
        String given = name;
        String family = null;
        // The decrypted name holds the given and family name split by a NUL character. Example:
        // Ann, a NUL, then Lee gives given Ann and family Lee. A name without a NUL is all given
        // name, with a null family name.
        if (name != null && name.indexOf('\0') >= 0) {
            given = name.substring(0, name.indexOf('\0'));
            family = name.substring(name.indexOf('\0') + 1);
        }
        update("UPDATE users SET profile_key = ?, given_name = ?, family_name = ?, about = ?, about_emoji = ? WHERE id = ?",
                profileKey, given, family, about, aboutEmoji, key);
    }

    private static String decrypt(ProfileCipher cipher, String base64) throws IOException {
        // Null or empty fields give null rather than an empty string; others are Base64 decoded,
        // then decrypted with the profile cipher.
        return base64 == null || base64.isEmpty() ? null : cipher.decryptString(Base64.getDecoder().decode(base64));
    }

    /** Stores a contact from the storage service; returns its user key. */
    public UserKey storeContactRecord(SignalContactRecord contact) {
        synchronized (bean.connection()) {
            ServiceId.ACI aci = contact.getAci().orElse(null);
            // An empty ACI in the record makes getByServiceId return null, so a new user without
            // ACI is created.
            UserKey existing = getByServiceId(aci);
            byte[] storageId = contact.getId().getRaw();
            UserKey key = existing != null ? existing : create(aci, null, null, storageId);
            RecipientKey recipient = findByKey(key).recipientKey();
            // Also moves an existing recipient to the storage id of this record; a new one already
            // got it at creation.
            bean.getRecipientData().setStorageId(recipient, storageId);
            bean.getRecipientData().setMuteUntil(recipient, contact.getMuteUntil());
            bean.getRecipientData().setBlocked(recipient, contact.getProto().getBlocked());
            // The number and the profile key replace stored values only when the record has them;
            // hidden is taken from the record.
            update("UPDATE users SET e164 = COALESCE(?, e164), hidden = ?, profile_key = COALESCE(?, profile_key) WHERE id = ?",
                    contact.getNumber().orElse(null), contact.isHidden(), contact.getProfileKey().orElse(null), key);
            // Names are set only when the record has a given name; the family name comes with it,
            // even when empty.
            if (contact.getProto().hasGivenName()) {
                setProfileName(key, contact.getProto().getGivenName(), contact.getProto().getFamilyName());
            }
            return key;
        }
    }

    /** Stores what the own account record from the storage service says about the own user. */
    public void storeAccountRecord(ServiceId.ACI aci, SignalAccountRecord record) {
        // store with updateE164 false finds or creates the row by ACI without touching its number.
        UserKey key = store(aci, null, false);
        // Without a profile key in the record, the stored one is kept.
        record.getProfileKey().ifPresent(pk -> update("UPDATE users SET profile_key = ? WHERE id = ?", pk, key));
        if (record.getProto().hasGivenName()) {
            setProfileName(key, record.getProto().getGivenName(), record.getProto().getFamilyName());
        }
    }

    public AccountPart getAccountPart(ServiceId.ACI aci) {
        // Null when no user has this ACI, including for a null ACI.
        UserDbRecord u = findByAci(aci);
        return u == null ? null : new AccountPart(u.key(), u.recipientKey(), u.e164(), u.profileKey(),
                u.profileGivenName(), u.profileFamilyName(), u.about(), u.aboutEmoji());
    }
}
