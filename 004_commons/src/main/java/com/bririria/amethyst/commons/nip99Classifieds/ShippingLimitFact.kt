/*
 * Pairs a shipping limit with its display text built by limits().
 */
package com.bririria.amethyst.commons.nip99Classifieds

data class ShippingLimitFact(
    val limit: ShippingLimit,
    val value: String,
)
