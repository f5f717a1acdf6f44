// Stand-in for the service library's profile as the server returns it (encrypted fields in Base64).
package org.whispersystems.signalservice.api.profiles;

import java.util.List;

public record SignalServiceProfile(String getName, String getAbout, String getAboutEmoji, String getAvatar,
                                   byte[] getPaymentAddress, List<Badge> getBadges) {

    public record Badge(String getId) {
    }
}
