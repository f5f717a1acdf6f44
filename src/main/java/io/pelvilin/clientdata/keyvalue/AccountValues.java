/*
 * Gives typed getters and setters over the "account" section of the kv table, each bound to one
 * fixed key. Ids, numbers and text go through the string helpers as UTF-8, keys and secrets
 * through the byte helpers, and a null value removes the key. The username link is spread over
 * three keys and read back as one UsernameLink, and storeAccountRecord copies fields from a
 * storage-service account record into these same keys.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.UUID;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.storage.SignalAccountRecord;

/** The "account" key/value store: ids, credentials, identity keys, profile key and username of this account. */
public class AccountValues extends KeyValues {

    public AccountValues(SqliteStorageBean bean) {
        super(bean, "account");
    }

    public byte[] getMasterKey() {
        return getBytes("master_key");
    }

    public void setMasterKey(byte[] masterKey) {
        putBytes("master_key", masterKey);
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        putString("username", username);
    }

    /** Null unless entropy and server id are stored. */
    public UsernameLink getUsernameLink() {
        // A missing colour falls back to 0; a stored server id that is not UUID text makes
        // UUID.fromString throw.
        byte[] entropy = getBytes("username_link_entropy");
        String serverId = getString("username_link_server_id");
        String color = getString("username_link_color");
        // Example: entropy stored but no server id gives null, while the entropy key stays in the
        // table.
        return entropy == null || serverId == null ? null
                : new UsernameLink(entropy, UUID.fromString(serverId), color == null ? 0 : Integer.parseInt(color));
    }

    public void setUsernameLinkEntropy(byte[] entropy) {
        putBytes("username_link_entropy", entropy);
    }

    public void setUsernameLinkServerId(UUID serverId) {
        putString("username_link_server_id", serverId == null ? null : serverId.toString());
    }

    public void setUsernameLinkColor(int color) {
        // Stored as decimal text, e.g. 3 becomes "3", which getUsernameLink reads back with
        // Integer.parseInt.
        putString("username_link_color", String.valueOf(color));
    }

    public ServiceId.ACI getAci() {
        return ServiceId.ACI.parseOrNull(getString("aci"));
    }

    public void setAci(ServiceId.ACI aci) {
        putString("aci", aci == null ? null : aci.toString());
    }

    public ServiceId.PNI getPni() {
        return ServiceId.PNI.parseOrNull(getString("pni"));
    }

    public void setPni(ServiceId.PNI pni) {
        putString("pni", pni == null ? null : pni.toString());
    }

    public String getE164() {
        return getString("e164");
    }

    public void setE164(String e164) {
        putString("e164", e164);
    }

    public String getServicePassword() {
        return getString("service_password");
    }

    public void setServicePassword(String password) {
        putString("service_password", password);
    }

    /** 0 when not set. */
    public int getDeviceId() {
        String s = getString("device_id");
        // Example: a stored "2" yields 2, a missing key yields 0, and non-numeric text makes
        // parseInt throw NumberFormatException.
        return s == null ? 0 : Integer.parseInt(s);
    }

    public void setDeviceId(int deviceId) {
        putString("device_id", String.valueOf(deviceId));
    }

    public String getRegistrationId() {
        return getString("registration_id");
    }

    public void setRegistrationId(String registrationId) {
        putString("registration_id", registrationId);
    }

    public String getPniRegistrationId() {
        return getString("pni_registration_id");
    }

    public void setPniRegistrationId(String registrationId) {
        putString("pni_registration_id", registrationId);
    }

    public byte[] getAciIdentityPrivateKey() {
        // The private and public halves of each identity key live under separate keys; each setter
        // writes only its own key.
        return getBytes("aci_identity_private_key");
    }

    public void setAciIdentityPrivateKey(byte[] key) {
        putBytes("aci_identity_private_key", key);
    }

    public byte[] getAciIdentityPublicKey() {
        return getBytes("aci_identity_public_key");
    }

    public void setAciIdentityPublicKey(byte[] key) {
        putBytes("aci_identity_public_key", key);
    }

    public byte[] getPniIdentityPrivateKey() {
        return getBytes("pni_identity_private_key");
    }

    public void setPniIdentityPrivateKey(byte[] key) {
        putBytes("pni_identity_private_key", key);
    }

    public byte[] getPniIdentityPublicKey() {
        return getBytes("pni_identity_public_key");
    }

    public void setPniIdentityPublicKey(byte[] key) {
        putBytes("pni_identity_public_key", key);
    }

    public byte[] getProfileKey() {
        return getBytes("profile_key");
    }

    public void setProfileKey(byte[] profileKey) {
        putBytes("profile_key", profileKey);
    }

    /** Takes over the profile key, username and username link of the account record of the storage service. */
    public void storeAccountRecord(SignalAccountRecord record) {
        // Only present values are copied: a record without profile key, username or username link
        // leaves the stored value as it is rather than clearing it.
        record.getProfileKey().ifPresent(this::setProfileKey);
        if (record.getProto().hasUsername()) {
            setUsername(record.getProto().getUsername());
        }
        if (record.getProto().hasUsernameLink()) {
            // The server id arrives as bytes; two big-endian getLong reads take the high and low
            // 64 bits of the UUID, the same order UsernameLink.getLink writes them, and fewer than
            // 16 bytes makes the second read throw BufferUnderflowException.
            java.nio.ByteBuffer id = record.getProto().getUsernameLink().getServerId().asReadOnlyByteBuffer();
            // toByteArray copies the protobuf ByteString into a new array before it is stored.
            setUsernameLinkEntropy(record.getProto().getUsernameLink().getEntropy().toByteArray());
            setUsernameLinkServerId(new UUID(id.getLong(), id.getLong()));
            setUsernameLinkColor(record.getProto().getUsernameLink().getColor());
        }
    }
}
