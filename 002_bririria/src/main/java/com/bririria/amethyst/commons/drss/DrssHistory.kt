package com.bririria.amethyst.commons.drss

import com.bririria.quartz.drss.listenProgress.DrssListenProgress

/**
 * Listening history totals, answered from rows already in memory.
 */
object DrssHistory {
    /**
     * Seconds this row represents — "how much have you heard", not where you are.
     * It is `plays × duration + position`, so a finished episode counts as its
     * length and a re-listen counts again.
     */
    fun heardSeconds(record: DrssListenProgress): Long {
        // A missing field counts as zero.
        val position = record.position() ?: 0L
        val duration = record.durationInSeconds() ?: 0L
        // A row with no play count but a completion counts as one full play. Plays 2, duration
        // 1800 and position 300 give 3900.
        val plays = record.plays() ?: if (record.completedAt() != null) 1L else 0L
        return plays * duration + position
    }

    /** Roll [records] up per feed, biggest listen first. */
    fun feedsHeard(records: List<DrssListenProgress>): List<DrssFeedHeard> =
        records
            .groupBy { it.episode()?.pubKeyHex }
            .mapNotNull { (feed, rows) ->
                feed?.let {
                    // Rows with no episode key fall under null and are dropped. Equal totals are
                    // ordered by episode count.
                    DrssFeedHeard(
                        feed = it,
                        heardSeconds = rows.sumOf { r -> heardSeconds(r) },
                        episodes = rows.size,
                        finished = rows.count { r -> r.completedAt() != null },
                    )
                }
            }.sortedWith(compareByDescending<DrssFeedHeard> { it.heardSeconds }.thenByDescending { it.episodes })
}
