/*
 * Holds the local account's view of itself, filled in pieces: ids and number come through setters,
 * profile fields from an account part, and the receipt and typing flags from preferences. Getters
 * return fields as stored, so a value stays null or false until its setter or fill method has run.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.keyvalue.Preferences;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.user.AccountPart;

import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * The own account as the client sees it: ids, number, profile, username and settings.
 */
public class Account {

    private ServiceId.ACI aci;
    private ServiceId.PNI pni;
    private String e164;
    private byte[] profileKey;
    private String givenName;
    private String familyName;
    private String about;
    private String aboutEmoji;
    private String username;
    private UsernameLink usernameLink;
    private String avatarPath;
    private boolean readReceipts;
    private boolean typingIndicators;

    /**
     * Copies the number, profile key and profile texts only; ids, username, link, avatar and the
     * preference flags keep whatever they held before.
     */
    public void fillFromAccountPart(AccountPart part) {
        this.e164 = part.e164();
        this.profileKey = part.profileKey();
        this.givenName = part.givenName();
        this.familyName = part.familyName();
        this.about = part.about();
        this.aboutEmoji = part.aboutEmoji();
    }

    /**
     * The only place the two flags are written, so both read false until this has run.
     */
    public void fillFromPreferences(Preferences preferences) {
        this.readReceipts = preferences.readReceipts();
        this.typingIndicators = preferences.typingIndicators();
    }

    public ServiceId.ACI getAci() {
        return aci;
    }

    public void setAci(ServiceId.ACI aci) {
        this.aci = aci;
    }

    public ServiceId.PNI getPni() {
        return pni;
    }

    public void setPni(ServiceId.PNI pni) {
        this.pni = pni;
    }

    public String getE164() {
        return e164;
    }

    public void setE164(String e164) {
        this.e164 = e164;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its bytes changes the account's
     * key.
     */
    public byte[] getProfileKey() {
        return profileKey;
    }

    public void setProfileKey(byte[] profileKey) {
        this.profileKey = profileKey;
    }

    /**
     * Given and family name, about text and emoji have no setters and are written only by
     * fillFromAccountPart.
     */
    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getAbout() {
        return about;
    }

    public String getAboutEmoji() {
        return aboutEmoji;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public UsernameLink getUsernameLink() {
        return usernameLink;
    }

    public void setUsernameLink(UsernameLink usernameLink) {
        this.usernameLink = usernameLink;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public boolean isReadReceipts() {
        return readReceipts;
    }

    public boolean isTypingIndicators() {
        return typingIndicators;
    }
}
