package com.bririria.amethyst.commons.cyberspace

import androidx.compose.runtime.Immutable

/**
 * Whether a bag is worth opening, known before anything is mined, and
 * what that will cost.
 */
@Immutable
sealed class BagSweepQuote {
    /** Small enough to search. */
    data class Searchable(
        val gapBits: Int,
        val candidates: Long,
        val destination: Boolean,
    ) : BagSweepQuote()

    /** Too large to search. */
    data class OutOfReach(val gapBits: Int) : BagSweepQuote()

    /**
     * Not a bag that can be searched: an unknown version, or a missing
     * lookup id, payload, height or hint. Suppresses the sweep UI.
     */
    data object Hidden : BagSweepQuote()
}
