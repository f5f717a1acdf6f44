/*
 * Typed row id of an attachment, bound by Dao as its id.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.DbKey;

public record AttachmentKey(long id) implements DbKey {
}
