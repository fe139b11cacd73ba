/*
 * Reduces a classified listing to at most one status by testing its fields in a fixed priority
 * order. The gone flag separates states that rule out buying from states that only change how the
 * listing is shown.
 */
package com.bririria.amethyst.commons.nip99Classifieds

import com.bririria.quartz.nip99Classifieds.ClassifiedsEvent

/** Why a listing is not simply for sale; [gone] when it can no longer be bought. */
enum class ListingStatus(
    val gone: Boolean,
) {
    SOLD(true),
    ENDED(true),
    INACTIVE(true),
    DELETED(true),
    SOLD_OUT(true),
    /**
     * Unlisted and pre-order listings can still be bought.
     */
    UNLISTED(false),
    PRE_ORDER(false),
    ;

    companion object {
        /** The listing's status at [now] (Unix seconds), null while it is plainly for sale; a [deleted] listing is [DELETED]. */
        fun of(
            listing: ClassifiedsEvent,
            now: Long,
            deleted: Boolean = false,
        ): ListingStatus? =
            when {
                // The first matching branch wins, so a listing marked sold that has also expired
                // is SOLD.
                deleted -> DELETED
                listing.status() == "sold" -> SOLD
                // An expiration equal to now already counts as ended. A listing without an
                // expiration skips this branch.
                listing.expiration()?.let { it <= now } == true -> ENDED
                // An unknown (null) stock does not count as sold out; only an exact 0 does.
                listing.stock() == 0 -> SOLD_OUT
                listing.visibility() == "hidden" -> UNLISTED
                listing.visibility() == "pre-order" -> PRE_ORDER
                else -> null
            }
    }
}
