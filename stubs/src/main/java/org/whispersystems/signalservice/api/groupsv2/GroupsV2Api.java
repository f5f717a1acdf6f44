// Stand-in for the service library's group server calls, on the stand-in server's groups (state kept as DecryptedGroup).
package org.whispersystems.signalservice.api.groupsv2;

import com.gluonhq.snl.NetworkAPI;
import com.gluonhq.snl.StandInServer;
import java.io.IOException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.whispersystems.signalservice.api.push.exceptions.AuthorizationFailedException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.internal.push.exceptions.NotInGroupException;

public class GroupsV2Api {

    private final NetworkAPI network;
    private final StandInServer server = StandInServer.get();

    public GroupsV2Api(NetworkAPI network) {
        this.network = network;
    }

    /**
     * The group is found by a plain id string, and its state is kept decrypted as a DecryptedGroup
     * with member ACIs in the clear; the library's group server holds only encrypted group data
     * and checks zero-knowledge credentials and proofs.
     */
    private String groupId(GroupSecretParams params, GroupsV2AuthorizationString auth) throws AuthorizationFailedException {
        String id = new GroupsV2AuthorizationString(params).groupId();
        if (auth == null || !auth.groupId().equals(id)) throw new AuthorizationFailedException("authorization is for another group");
        return id;
    }

    private DecryptedGroup memberView(String id, String aci) throws IOException {
        DecryptedGroup g = server.groups.get(id);
        if (g == null) throw new NonSuccessfulResponseCodeException(404, "no such group");
        if (g.getMembersList().stream().noneMatch(m -> m.getAci().equals(aci))) throw new NotInGroupException("not a member of the group");
        return g;
    }

    public DecryptedGroup getGroup(GroupSecretParams params, GroupsV2AuthorizationString auth)
            throws IOException, InvalidGroupStateException, VerificationFailedException {
        return memberView(groupId(params, auth), network.account().aci);
    }

    public DecryptedGroup createGroup(GroupSecretParams params, DecryptedGroup initial, GroupsV2AuthorizationString auth) throws IOException {
        String id = groupId(params, auth), aci = network.account().aci;
        DecryptedGroup.Builder g = initial.toBuilder().setRevision(0);
        if (g.getMembersList().stream().noneMatch(m -> m.getAci().equals(aci))) {
            g.addMembers(DecryptedMember.newBuilder().setAci(aci).setRole(DecryptedMember.Role.ADMINISTRATOR));
        }
        if (server.groups.putIfAbsent(id, g.build()) != null) throw new NonSuccessfulResponseCodeException(409, "group exists");
        return server.groups.get(id);
    }

    /** Applies the actions as the caller, at the next revision, and returns the change as applied. */
    public GroupChange patchGroup(GroupSecretParams params, GroupChange.Actions actions, GroupsV2AuthorizationString auth) throws IOException {
        String id = groupId(params, auth), aci = network.account().aci;
        synchronized (server.groups) {
            DecryptedGroup.Builder g = memberView(id, aci).toBuilder();
            boolean admin = g.getMembersList().stream().anyMatch(m -> m.getAci().equals(aci) && m.getRole() == DecryptedMember.Role.ADMINISTRATOR);
            // Only these four kinds of action are limited to administrators; any other change is
            // accepted from any member, and the group's own access-control settings are not
            // consulted.
            if (!admin && (actions.getPromoteAdminsCount() + actions.getDemoteAdminsCount() + actions.getDeleteMembersCount() > 0
                    || actions.hasModifyInviteLinkPassword())) {
                throw new NonSuccessfulResponseCodeException(403, "only administrators change roles, remove members or the group link");
            }
            GroupChange.Actions applied = actions.toBuilder().setSourceServiceId(aci).setRevision(g.getRevision() + 1).build();
            g.setRevision(applied.getRevision());
            if (applied.hasModifyTitle()) g.setTitle(applied.getModifyTitle());
            if (applied.hasModifyDescription()) g.setDescription(applied.getModifyDescription());
            if (applied.hasModifyAvatar()) g.setAvatar(applied.getModifyAvatar());
            if (applied.hasModifyDisappearingMessagesTimer()) g.setDisappearingMessagesTimer(applied.getModifyDisappearingMessagesTimer());
            for (String add : applied.getAddMembersList()) {
                g.addMembers(DecryptedMember.newBuilder().setAci(add).setRole(DecryptedMember.Role.DEFAULT).setJoinedAtRevision(g.getRevision()));
            }
            if (applied.hasModifyInviteLinkPassword()) g.setInviteLinkPassword(applied.getModifyInviteLinkPassword());
            for (int i = g.getMembersCount() - 1; i >= 0; i--) {
                String member = g.getMembers(i).getAci();
                if (applied.getDeleteMembersList().contains(member)) g.removeMembers(i);
                else if (applied.getPromoteAdminsList().contains(member)) g.setMembers(i, g.getMembers(i).toBuilder().setRole(DecryptedMember.Role.ADMINISTRATOR));
                else if (applied.getDemoteAdminsList().contains(member)) g.setMembers(i, g.getMembers(i).toBuilder().setRole(DecryptedMember.Role.DEFAULT));
            }
            server.groups.put(id, g.build());
            return GroupChange.newBuilder().setActions(applied).build();
        }
    }

    public String uploadAvatar(byte[] encryptedAvatar, GroupSecretParams params, GroupsV2AuthorizationString auth) throws IOException {
        groupId(params, auth);
        network.account();
        return server.putCdn(encryptedAvatar);
    }
}
