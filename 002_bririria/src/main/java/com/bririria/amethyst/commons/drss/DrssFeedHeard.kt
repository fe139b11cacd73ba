package com.bririria.amethyst.commons.drss

import androidx.compose.runtime.Immutable

/** Listening totals for one feed, already rolled up. */
@Immutable
data class DrssFeedHeard(
    val feed: String,
    val heardSeconds: Long,
    val episodes: Int,
    val finished: Int,
)
