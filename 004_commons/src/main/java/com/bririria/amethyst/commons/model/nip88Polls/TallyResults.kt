/*
 * Tallies a poll's responses into per-option counts and a voter count. Parsing and validity rules
 * come from MarmotPolls; this code only keeps each voter's newest valid choice and counts it.
 */
package com.bririria.amethyst.commons.model.nip88Polls

import androidx.compose.runtime.Immutable
import com.bririria.marmot.foundation.appEvents.MarmotPolls
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey

/** The votes of a poll (NIP-88): how many voters chose each option, and how many voted. */
@Immutable
class TallyResults(
    val counts: Map<String, Int>,
    val voters: Int,
) {
    /**
     * An option nobody chose counts 0.
     */
    fun count(optionId: String): Int = counts[optionId] ?: 0

    /** The share of the voters that chose [optionId], 0 to 1. */
    fun share(optionId: String): Float = if (voters == 0) 0f else count(optionId).toFloat() / voters

    companion object {
        /**
         * Counts [responses] (kind 1018) to [poll]: each voter's newest valid response only, one
         * that targets this poll, comes before its deadline and picks its options by the poll's
         * single- or multiple-choice rule. A malformed poll counts nothing.
         */
        fun of(
            poll: Event,
            responses: List<Event>,
        ): TallyResults {
            // A poll that cannot be parsed gives no counts and zero voters, so every share is 0.
            val definition = MarmotPolls.parsePoll(poll) ?: return TallyResults(emptyMap(), 0)
            val newest = HashMap<HexKey, Pair<Long, List<String>>>()
            responses.forEach { response ->
                val (target, selections) = MarmotPolls.parseResponse(response) ?: return@forEach
                // Responses to other polls, or responses that break the poll's rules, are dropped
                // before the newest check, so a later invalid vote does not replace an earlier
                // valid one.
                if (target != poll.id || !MarmotPolls.isValidResponse(definition, response.createdAt, selections)) return@forEach
                val held = newest[response.pubKey]
                // Only a strictly newer response wins; at equal createdAt, the first one in
                // [responses] stays.
                if (held == null || response.createdAt > held.first) newest[response.pubKey] = response.createdAt to selections
            }
            val counts = HashMap<String, Int>()
            // A multiple-choice voter adds to each option they chose, so counts can sum above
            // voters: 4 voters choosing 2 options each give counts summing to 8, and an option
            // chosen by 1 of them has share 0.25.
            newest.values.forEach { (_, selections) -> selections.forEach { counts[it] = (counts[it] ?: 0) + 1 } }
            // voters counts distinct pubkeys that have a valid response.
            return TallyResults(counts, newest.size)
        }
    }
}
