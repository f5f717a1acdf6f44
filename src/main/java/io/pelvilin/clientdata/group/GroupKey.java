/*
 * Wraps the numeric row id of a stored group as a typed database key.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.DbKey;

public record GroupKey(long id) implements DbKey {
}
