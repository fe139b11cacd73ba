package com.bririria.amethyst.commons.drss

/** per-feed listening totals, for the history readout */
data class DrssFeedHeard(
    val feed: String,
    /** listened seconds */
    val heardSeconds: Long,
    val episodes: Int,
    val finished: Int,
)
