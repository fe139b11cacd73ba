package com.bririria.amethyst.commons.cyberspace

import com.bririria.quartz.cyberspace.CyberspaceBagEvent
import com.bririria.quartz.cyberspace.CyberspaceHint
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Launches and drives a bag sweep.
 */
object BagSweep {
    /** Largest gap, in bits, that is still offered as searchable. */
    const val MAX_GAP_BITS = 20

    /** Largest bag height that is still offered as searchable. */
    const val MAX_BAG_HEIGHT = 12

    /** Time budget for a sweep. */
    const val BUDGET_MILLIS = 2 * 60 * 1000L

    /** How many candidates between progress reports. */
    private const val PROGRESS_EVERY = 64L

    /** Shared dispatcher that bounds how many sweeps run at once. */
    val SweepDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(MAX_CONCURRENT_SWEEPS)

    /** How many sweeps may run at once. */
    private const val MAX_CONCURRENT_SWEEPS = 2

    /**
     * Whether a bag is worth opening, and what that will cost.
     */
    fun quote(bag: CyberspaceBagEvent): BagSweepQuote {
        // Bags of an unknown version are never offered as searchable work.
        if (!bag.isKnownVersion()) return BagSweepQuote.Hidden
        // Without a lookup id there is nothing to compare a candidate against.
        if (bag.lookupId() == null) return BagSweepQuote.Hidden
        if (bag.payload() == null) return BagSweepQuote.Hidden

        // Height and hint are both needed to work out the gap; if either is missing, the bag is
        // hidden.
        val height = bag.height() ?: return BagSweepQuote.Hidden
        val hint = bag.hint() ?: return BagSweepQuote.Hidden

        val gap = hint.gapBits(height)

        // Height and gap are checked before asking for a candidate count, so an oversized bag is
        // refused without pricing it, and the gap is still reported.
        if (height > MAX_BAG_HEIGHT || gap > MAX_GAP_BITS) {
            return BagSweepQuote.OutOfReach(gapBits = gap)
        }

        val candidates = hint.candidates(height)
            // Without a candidate count the bag cannot be priced.
            ?: return BagSweepQuote.OutOfReach(gapBits = gap)

        return BagSweepQuote.Searchable(
            gapBits = gap,
            candidates = candidates,
            destination = hint.isDestination(height),
        )
    }

    /**
     * The flow is cold: nothing runs until it is collected, and each collector starts its own
     * sweep.
     */
    fun sweep(bag: CyberspaceBagEvent): Flow<BagSweepState> =
        flow { sweepBag(bag) }
}
