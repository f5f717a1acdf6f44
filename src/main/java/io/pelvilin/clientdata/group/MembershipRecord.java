/*
 * Links one user to one group, with a flag for admin rights.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.user.UserKey;

public record MembershipRecord(GroupKey groupKey, UserKey userKey, boolean admin) {
}
