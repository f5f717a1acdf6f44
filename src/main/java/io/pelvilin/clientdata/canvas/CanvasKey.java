/*
 * Typed row id of a canvas, bound by Dao as its id.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.DbKey;

public record CanvasKey(long id) implements DbKey {
}
