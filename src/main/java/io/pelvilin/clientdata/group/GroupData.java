/*
 * Stores groups identified by their master key. Each group row owns a recipient row of type GV2,
 * its derived group id, a random distribution id and a set of membership rows. Groups arrive two
 * ways: storage service records come through createOrUpdate, and decrypted server state comes
 * through updateWithAvatar. Both look the group up by master key bytes first and create it if it
 * is missing, all while holding the connection lock so no other statement runs between the lookup
 * and the writes. Reads resolve the recipient through RecipientData and load members with a second
 * query.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.Dao;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.whispersystems.signalservice.api.push.DistributionId;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.storage.SignalGroupV2Record;

public class GroupData extends Dao {

    public GroupData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * Reads columns by name, so queries must select them all. The membership query runs inside the
     * outer read, which the reentrant lock allows. admin is stored as 1 or 0 and read back as !=
     * 0.
     */
    private GroupRecord row(ResultSet rs) throws SQLException {
        GroupKey key = new GroupKey(rs.getLong("id"));
        return new GroupRecord(key, bean.getRecipientData().findByKey(new RecipientKey(rs.getLong("recipient_id"))),
                rs.getBytes("master_key"), rs.getBytes("group_id"), DistributionId.from(rs.getString("distribution_id")),
                rs.getString("title"), rs.getString("description"), rs.getString("avatar_path"), rs.getInt("revision"),
                list("SELECT user_id, admin FROM membership WHERE group_id = ? ORDER BY user_id",
                        m -> new MembershipRecord(key, new UserKey(m.getLong(1)), m.getInt(2) != 0), key));
    }

    public GroupRecord findByKey(GroupKey key) {
        return one("SELECT * FROM group_v2 WHERE id = ?", this::row, key);
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey recipient) {
        return one("SELECT * FROM group_v2 WHERE recipient_id = ?", this::row, recipient);
    }

    public Optional<GroupRecord> getGroupByGroupIdentifier(GroupIdentifier identifier) {
        // Compares the serialized identifier against group_id, the same bytes that create derives
        // from the master key.
        return Optional.ofNullable(one("SELECT * FROM group_v2 WHERE group_id = ?", this::row, identifier.serialize()));
    }

    public Optional<GroupRecord> getGroupByMasterKeyBytes(byte[] masterKey) {
        return Optional.ofNullable(one("SELECT * FROM group_v2 WHERE master_key = ?", this::row, masterKey));
    }

    public List<GroupRecord> findAll() throws SQLException {
        return listChecked("SELECT * FROM group_v2 ORDER BY id", this::row);
    }

    /** Stores a group record of the storage service: a new group (recipient and channel too) or a new storage id. */
    public GroupKey createOrUpdate(SignalGroupV2Record record) {
        GroupMasterKey masterKey = record.getMasterKeyOrThrow();
        byte[] storageId = record.getId().getRaw();
        synchronized (bean.connection()) {
            // An existing group only gets its recipient's storage id updated; title and members
            // are left to updateWithAvatar.
            GroupRecord group = getGroupByMasterKeyBytes(masterKey.serialize()).orElse(null);
            if (group != null) {
                bean.getRecipientData().setStorageId(group.recipient().key(), storageId);
                return group.key();
            }
            return create(masterKey, storageId);
        }
    }

    /**
     * Derives the group id from the master key, so equal master keys give equal group ids. Title,
     * description, avatar and revision stay unset until updateWithAvatar writes them.
     */
    private GroupKey create(GroupMasterKey masterKey, byte[] storageId) {
        // storageId is null when the group first appears through server state rather than a
        // storage record.
        RecipientKey recipient = bean.getRecipientData().create(RecipientRecord.Type.GV2, storageId);
        byte[] groupId = GroupSecretParams.deriveFromMasterKey(masterKey).getPublicParams().getGroupIdentifier().serialize();
        return new GroupKey(insert("INSERT INTO group_v2 (recipient_id, master_key, group_id, distribution_id) VALUES (?, ?, ?, ?)",
                recipient, masterKey.serialize(), groupId, UUID.randomUUID().toString()));
    }

    /** Takes over the group state from the server: title, description, revision, timer, members and the avatar file. */
    public void updateWithAvatar(GroupMasterKey masterKey, DecryptedGroup group, String avatarPath) {
        synchronized (bean.connection()) {
            GroupRecord existing = getGroupByMasterKeyBytes(masterKey.serialize()).orElse(null);
            // A group not seen before is created here with no storage id.
            GroupKey key = existing != null ? existing.key() : create(masterKey, null);
            update("UPDATE group_v2 SET title = ?, description = ?, avatar_path = ?, revision = ? WHERE id = ?",
                    group.getTitle(), group.getDescription(), avatarPath, group.getRevision(), key);
            // Re-reads the row to get its recipient key, since create returns only the group key.
            bean.getRecipientData().setExpireMessages(findByKey(key).recipient().key(), group.getDisappearingMessagesTimer());
            // Members are replaced as a whole: all rows are deleted and the current list is
            // inserted, so anyone no longer in the group loses membership.
            update("DELETE FROM membership WHERE group_id = ?", key);
            for (DecryptedMember member : group.getMembersList()) {
                UserDbRecord user = bean.getUserData().getUserForServiceId(ServiceId.ACI.parseOrNull(member.getAci()));
                // Members with no local user row for their ACI are skipped and get no membership.
                if (user == null) {
                    continue;
                }
                // An empty profile key leaves the stored key unchanged.
                if (!member.getProfileKey().isEmpty()) {
                    update("UPDATE users SET profile_key = ? WHERE id = ?", member.getProfileKey().toByteArray(), user.key());
                }
                // ADMINISTRATOR binds as 1 through Dao's Boolean rule, and every other role binds
                // as 0.
                update("INSERT OR REPLACE INTO membership (group_id, user_id, admin) VALUES (?, ?, ?)", key, user.key(),
                        member.getRole() == DecryptedMember.Role.ADMINISTRATOR);
            }
        }
    }
}
