package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.DbKey;

/**
 * Key of a users row. It is distinct from the user's recipient key.
 */
public record UserKey(long id) implements DbKey {
}
