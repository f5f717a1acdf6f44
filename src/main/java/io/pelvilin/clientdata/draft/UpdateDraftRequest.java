/*
 * Draft text for updateDraft; the timestamp is set at write time.
 */
package io.pelvilin.clientdata.draft;

public record UpdateDraftRequest(String body) {
}
