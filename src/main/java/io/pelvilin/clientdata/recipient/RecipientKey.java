/*
 * Wraps a recipient row id as a DbKey for queries by key.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.DbKey;

public record RecipientKey(long id) implements DbKey {
}
