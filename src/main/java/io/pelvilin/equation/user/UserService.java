/*
 * Turns stored user rows into UserRecords by joining each row with its recipient entry, a derived
 * display name and the avatar file path when that file exists. The lookups by recipient key, user
 * key and ACI all go through getUserRecordFromDb, so a missing row becomes null or an empty
 * Optional. isSameUserRecord lets callers tell whether anything shown about a user changed.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.BadgeData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.util.AvatarHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * Builds UserRecords from the stored user rows.
 */
public class UserService {

    private final RecipientData recipientData;
    private final UserData userData;
    private final AvatarHelper avatarHelper;

    public UserService(BadgeData badgeData, RecipientData recipientData, UserData userData, AvatarHelper avatarHelper) {
        this.recipientData = recipientData;
        this.userData = userData;
        this.avatarHelper = avatarHelper;
    }

    /**
     * null for a null row.
     */
    public UserRecord getUserRecordFromDb(UserDbRecord db) {
        if (db == null) {
            return null;
        }
        // The avatar path is derived from the recipient key even when no file is there; only an
        // existing file goes into the record, otherwise avatarPath is null.
        Path avatar = avatarHelper.getAvatarFile(db.recipientKey());
        return new UserRecord(db.key(), recipientData.findByKey(db.recipientKey()), db.aci(), db.pni(), db.e164(),
                getNameForUser(db), db.about(), db.profileKey(), db.sealedSenderMode(),
                Files.exists(avatar) ? avatar.toString() : null);
    }

    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        return getUserRecordFromDb(userData.findByRecipientKey(recipientKey));
    }

    public UserRecord getUserByUserKey(UserKey userKey) {
        return getUserRecordFromDb(userData.findByKey(userKey));
    }

    public Optional<UserDbRecord> getDbUserByAci(ServiceId.ACI aci) {
        return Optional.ofNullable(userData.findByAci(aci));
    }

    public Optional<UserRecord> getUserByAci(ServiceId.ACI aci) {
        // The row is non-null inside map, so an empty result means no row has this ACI.
        return getDbUserByAci(aci).map(this::getUserRecordFromDb);
    }

    /**
     * The profile name (given and family), else the number, else the service id.
     */
    public String getNameForUser(UserDbRecord db) {
        // Null name parts become empty strings and the joined result is trimmed, so a given name
        // of "Ann" with no family name gives "Ann", and two missing parts give "" and fall through
        // to the next choice.
        String name = ((db.profileGivenName() == null ? "" : db.profileGivenName()) + " "
                + (db.profileFamilyName() == null ? "" : db.profileFamilyName())).trim();
        if (!name.isEmpty()) {
            return name;
        }
        if (db.e164() != null) {
            return db.e164();
        }
        // With neither a name nor a number, the service id's string is used; a row without a
        // service id yields null.
        return db.getServiceId().map(ServiceId::toString).orElse(null);
    }

    /**
     * True when both records show the same: nothing about the user changed between them.
     */
    public static boolean isSameUserRecord(UserRecord a, UserRecord b) {
        // Two nulls count as the same, and one null against a record counts as different.
        if (a == null || b == null) {
            return a == b;
        }
        // aci, pni and recipient are not compared; the profile key is compared by content, so two
        // null keys also match.
        return Objects.equals(a.key(), b.key()) && Objects.equals(a.name(), b.name())
                && Objects.equals(a.about(), b.about()) && Objects.equals(a.e164(), b.e164())
                && Objects.equals(a.avatarPath(), b.avatarPath()) && Arrays.equals(a.profileKey(), b.profileKey())
                && a.sealedSenderMode() == b.sealedSenderMode();
    }
}
