package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * Fetches profiles in the background: the versioned profile for a profile key is read from the
 * server, its encrypted name and about are decrypted with that key and stored with the avatar.
 */
public class ProfileManager {

    private static final Logger LOG = Logger.getLogger(ProfileManager.class.getName());

    private final EquationManager manager;
    private final SqliteStorageBean bean;

    public ProfileManager(EquationManager manager, SqliteStorageBean bean) {
        this.manager = manager;
        this.bean = bean;
    }

    /**
     * Completes with the fetched profile once it is stored. The listener hears about the user when
     * the stored record changed. Without a recipient key the avatar is not stored.
     */
    public CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.ACI aci, byte[] profileKey, RecipientKey recipientKey) {
        // Runs on the common ForkJoinPool, since no executor is given.
        return CompletableFuture.supplyAsync(() -> {
            try {
                ProfileKey key = new ProfileKey(profileKey);
                UserService users = manager.getUserService();
                // Taken before storing, to tell afterwards whether the record changed.
                Optional<UserRecord> before = users.getUserByAci(aci);
                SignalServiceProfile profile = manager.legacyAccountManager.getSocket()
                        .retrieveVersionedProfile(aci, key, Optional.empty()).get(10, TimeUnit.SECONDS);
                bean.getUserData().storeProfile(aci, profile, profileKey);
                // A null or empty avatar path means there is no avatar to store.
                if (recipientKey != null && profile.getAvatar() != null && !profile.getAvatar().isEmpty()) {
                    manager.storeAvatar(profile.getAvatar(), key, recipientKey);
                }
                UserRecord after = users.getUserByAci(aci).orElse(null);
                // A user seen for the first time is always reported.
                if (manager.messageListener != null && (before.isEmpty() || !UserService.isSameUserRecord(before.get(), after))) {
                    manager.messageListener.updateUser(after);
                }
                return profile;
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Could not retrieve the profile of " + aci, ex);
                // The future completes exceptionally; callers that drop the future learn of it
                // only from the log.
                throw new IllegalStateException("Profile of " + aci + " not retrieved", ex);
            }
        });
    }
}
