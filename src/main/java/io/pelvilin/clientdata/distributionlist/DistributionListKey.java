/*
 * Typed row id of a distribution list, bound by Dao as its id.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.DbKey;

public record DistributionListKey(long id) implements DbKey {
}
