package com.bririria.amethyst.commons.drss

import com.bririria.quartz.drss.listenProgress.DrssListenProgress

/**
 * Pure aggregation over Listen Progress records into per-feed listening totals.
 */
object DrssHistory {
    /**
     * Seconds heard in one record: the position within the current play plus full plays-worth
     * of the episode's duration.
     */
    fun heardSeconds(record: DrssListenProgress): Long {
        val position = record.position() ?: 0L
        val duration = record.durationInSeconds() ?: 0L
        // A record with no play count but a completion time counts as one full play.
        val plays = record.plays() ?: if (record.completedAt() != null) 1L else 0L
        // Example: 2 plays of a 600 s episode at position 90 gives 2*600+90 = 1290 s. A missing
        // position or duration adds nothing.
        return plays * duration + position
    }

    /**
     * Per-feed totals, most heard feed first, then the feed with more episodes.
     * Records without an episode address are not counted.
     */
    fun feedsHeard(records: List<DrssListenProgress>): List<DrssFeedHeard> =
        records
            .groupBy { it.episode()?.pubKeyHex }
            .mapNotNull { (feed, own) ->
                feed ?: return@mapNotNull null // records without an episode carry no feed
                // When heard seconds and episodes are equal, the stable sort keeps groupBy's
                // first-seen order.
                DrssFeedHeard(
                    feed = feed,
                    heardSeconds = own.sumOf { heardSeconds(it) },
                    episodes = own.size,
                    finished = own.count { it.completedAt() != null },
                )
            }.sortedWith(
                compareByDescending<DrssFeedHeard> { it.heardSeconds }
                    .thenByDescending { it.episodes },
            )
}
