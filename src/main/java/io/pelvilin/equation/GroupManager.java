/*
 * Builds group-change actions and sends them to the group server through the groups v2 API,
 * authorising each call with credentials derived from the group secret params. Changes to existing
 * groups go through patch, which turns server refusals into GroupChangeFailedException. change
 * then passes the master key and the serialized change to storeAndAnnounce, which loads the stored
 * record from the manager, posts a group-modified message and tells the listener. Creation skips
 * patch: it generates fresh params, sends the whole group, then stores and announces with no
 * change bytes. updateGroupTitleDescriptionAndAvatar patches without storing, leaving that to its
 * caller.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.groups.GroupChangeFailedException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.whispersystems.signalservice.api.groupsv2.ClientZkOperations;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2Api;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2Operations;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.push.exceptions.NotInGroupException;

/**
 * Creates and changes v2 groups on the group server. The group secret params derive from the
 * group master key, which only members know.
 */
public class GroupManager {

    private static final Logger LOG = Logger.getLogger(GroupManager.class.getName());
    /**
     * Number of random bytes in a new invite link password; cycleGroupLinkPassword fills a fresh
     * array of this size.
     */
    static final int LINK_PASSWORD_LENGTH = 16;

    private final EquationManager manager;
    private final SqliteStorageBean bean;
    private final AccountManager accountManager;
    private final CredentialsProvider credentials;

    public GroupManager(EquationManager manager, SqliteStorageBean bean, AccountManager accountManager, CredentialsProvider credentials) {
        this.manager = manager;
        this.bean = bean;
        this.accountManager = accountManager;
        this.credentials = credentials;
    }

    /**
     * Creates the group with us as its administrator and the others as members, stores it and
     * announces it to the members.
     */
    public GroupRecord createGroup(String name, Set<ServiceId> members) throws IOException {
        // Fresh random params make a new group; their serialized master key is what
        // storeAndAnnounce later uses to look the group up.
        GroupSecretParams params = GroupSecretParams.generate();
        DecryptedGroup.Builder group = DecryptedGroup.newBuilder().setTitle(name)
                .addMembers(member(credentials.getAci(), DecryptedMember.Role.ADMINISTRATOR));
        // Our own ACI is filtered out, so we appear once, as the administrator added above, even
        // when the caller included us in members.
        members.stream().filter(m -> !m.equals(credentials.getAci()))
                .forEach(m -> group.addMembers(member(m, DecryptedMember.Role.DEFAULT)));
        api().createGroup(params, group.build(), accountManager.getAuthorization(params));
        // The count includes us: creating with three other members logs 4.
        LOG.info("Created group " + name + " with " + group.getMembersCount() + " members");
        // Null change bytes mark a creation rather than a change at a new revision.
        return storeAndAnnounce(params.getMasterKey().serialize(), null);
    }

    public GroupChange cycleGroupLinkPassword(GroupRecord group) throws IOException, GroupChangeFailedException {
        byte[] password = new byte[LINK_PASSWORD_LENGTH];
        // The random bytes become the invite link password action, which change() then applies,
        // stores and announces.
        new SecureRandom().nextBytes(password);
        return change(group, GroupChange.Actions.newBuilder().setModifyInviteLinkPassword(ByteString.copyFrom(password)));
    }

    /** Promotes or demotes a member; failures are logged. */
    public GroupChange makeAdmin(GroupRecord group, ServiceId member, boolean admin) {
        GroupChange.Actions.Builder actions = GroupChange.Actions.newBuilder();
        // Exactly one action is added: promote when admin is true, demote otherwise, with the
        // member given as its ServiceId string.
        if (admin) actions.addPromoteAdmins(member.toString()); else actions.addDemoteAdmins(member.toString());
        try {
            return change(group, actions);
        } catch (IOException | GroupChangeFailedException ex) {
            LOG.log(Level.SEVERE, "Could not change the role of " + member, ex);
            return null;
        }
    }

    /**
     * Changes what is not null and returns the change as the server applied it; the caller
     * announces and stores it. The avatar is uploaded encrypted with the group params.
     */
    public GroupChange updateGroupTitleDescriptionAndAvatar(String title, String description, byte[] avatar, GroupRecord group)
            throws IOException, GroupChangeFailedException {
        // Derived before any network call, so an invalid master key fails with IOException before
        // the avatar is uploaded.
        GroupSecretParams params = params(group);
        GroupChange.Actions.Builder actions = GroupChange.Actions.newBuilder();
        if (title != null) actions.setModifyTitle(title);
        if (description != null) actions.setModifyDescription(description);
        if (avatar != null) {
            // The avatar is encrypted with the group's params and uploaded first; the value
            // returned by uploadAvatar goes into the modify-avatar action.
            byte[] encrypted = new GroupsV2Operations(ClientZkOperations.create(manager.getSignalServiceConfiguration()), 1000)
                    .forGroup(params).encryptAvatar(avatar);
            actions.setModifyAvatar(api().uploadAvatar(encrypted, params, accountManager.getAuthorization(params)));
        }
        return patch(params, actions);
    }

    /** Applies the change, then stores and announces the group at its new revision. */
    private GroupChange change(GroupRecord group, GroupChange.Actions.Builder actions) throws IOException, GroupChangeFailedException {
        GroupChange change = patch(params(group), actions);
        // The serialized change travels with the group-modified message, so it carries what the
        // server applied.
        storeAndAnnounce(group.masterKeyBytes(), change.toByteArray());
        return change;
    }

    private GroupChange patch(GroupSecretParams params, GroupChange.Actions.Builder actions) throws IOException, GroupChangeFailedException {
        try {
            return api().patchGroup(params, actions.build(), accountManager.getAuthorization(params));
        } catch (NotInGroupException | NonSuccessfulResponseCodeException ex) {
            throw new GroupChangeFailedException("The group server refused the change", ex);
        }
    }

    private GroupRecord storeAndAnnounce(byte[] masterKey, byte[] change) throws IOException {
        // The stored record is found by master key both after creation and after a change.
        GroupRecord stored = manager.retrieveGroupFromMasterKeyBytes(masterKey);
        manager.modifiedGroupMessage(stored, System.currentTimeMillis(), change);
        if (manager.messageListener != null) {
            manager.messageListener.updateGroupRecord(stored);
        }
        return stored;
    }

    /** A member with the profile key we know for it, so the other members can read its profile. */
    private DecryptedMember member(ServiceId serviceId, DecryptedMember.Role role) {
        DecryptedMember.Builder m = DecryptedMember.newBuilder().setAci(serviceId.toString()).setRole(role);
        UserDbRecord user = serviceId instanceof ServiceId.ACI aci ? bean.getUserData().findByAci(aci) : null;
        // Members whose ACI has no stored user or no known profile key are added without one;
        // other service id kinds are never looked up.
        if (user != null && user.profileKey() != null) {
            m.setProfileKey(ByteString.copyFrom(user.profileKey()));
        }
        return m.build();
    }

    private GroupsV2Api api() {
        return manager.getAccountManager().getGroupsV2Api();
    }

    /**
     * InvalidInputException is wrapped so callers handle a bad master key as an IOException.
     */
    private static GroupSecretParams params(GroupRecord group) throws IOException {
        try {
            return GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(group.masterKeyBytes()));
        } catch (InvalidInputException ex) {
            throw new IOException("Invalid group master key", ex);
        }
    }
}
