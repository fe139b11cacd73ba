/*
 * Serializable sealed choice of which list a feed follows: two singleton cases, and a list case
 * keyed by its address string.
 */
package com.bririria.amethyst.commons.model.topNavFeeds

import com.bririria.quartz.nip01Core.core.Address
import kotlinx.serialization.Serializable

/** The follow list a feed is filtered by: the account's own events, or everyone's. */
@Serializable
sealed interface TopFilter {
    @Serializable
    data object Mine : TopFilter

    @Serializable
    data object Global : TopFilter

    /** The people of one list (a follow set or a DRSS folder), by its `kind:pubkey:d` address. */
    @Serializable
    data class PeopleList(
        val addressId: String,
    ) : TopFilter {
        /**
         * Stores the address in its string form through toValue, so the case stays plain
         * serializable data.
         */
        constructor(address: Address) : this(address.toValue())
    }
}
