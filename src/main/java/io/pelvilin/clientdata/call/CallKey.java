/*
 * Typed row id of a call, bound by Dao as its id.
 */
package io.pelvilin.clientdata.call;

import io.pelvilin.clientdata.DbKey;

public record CallKey(long id) implements DbKey {
}
