package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.DbKey;

/**
 * The id of a message row; message_id columns of other tables refer to it.
 */
public record MessageKey(long id) implements DbKey {
}
