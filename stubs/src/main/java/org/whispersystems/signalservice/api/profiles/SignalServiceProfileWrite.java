// Stand-in for the service library's profile upload: version, encrypted fields, avatar flags, key commitment, badges.
package org.whispersystems.signalservice.api.profiles;

import java.util.List;

public record SignalServiceProfileWrite(String version, byte[] name, byte[] about, byte[] aboutEmoji, byte[] paymentAddress,
                                        boolean hasAvatar, boolean sameAvatar, byte[] commitment, List<String> badgeIds) {
}
