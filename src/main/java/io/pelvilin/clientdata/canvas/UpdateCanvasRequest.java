/*
 * Input of updateCanvas: it replaces the editor, body, ranges and version of the row named by key.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public record UpdateCanvasRequest(CanvasKey key, RecipientKey editor, String body, List<BodyRange> bodyRanges, int version) {
}
