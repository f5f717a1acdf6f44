package io.pelvilin.equation.model;

import java.util.List;

/**
 * A story distribution list from the storage service: its name, identifier and the ids of its
 * recipients.
 */
public record StoryDistributionList(String name, byte[] identifier, List<String> recipientIds) {
}
