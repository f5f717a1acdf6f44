/*
 * Typed row id of a channel, bound by Dao as its id.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.DbKey;

public record ChannelKey(long id) implements DbKey {
}
