package com.bririria.amethyst.commons.drss

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The listener's playback speed per feed. Only non-default rates are kept.
 */
class DrssListenRates {
    private val rates = MutableStateFlow<Map<String, Float>>(emptyMap())

    val flow: StateFlow<Map<String, Float>> = rates

    /** The feed's rate; unknown feeds play at normal speed. */
    fun of(feed: String): Float = rates.value[feed] ?: 1.0f

    /** Offer a rate for [feed]; values outside [RATES] are ignored. */
    fun set(
        feed: String,
        rate: Float,
    ) {
        if (rate !in RATES) return
        // update retries until its change applies, so concurrent set calls don't drop each other's
        // entries.
        rates.update {
            // 1.0 is what of() returns for a missing feed, so it is removed rather than stored.
            if (rate == 1.0f) it - feed else it + (feed to rate)
        }
    }

    /** Replace the rates with [saved], keeping only offered non-default values. */
    fun restore(saved: Map<String, Float>) {
        rates.value = saved.filterValues { it in RATES && it != 1.0f }
    }

    companion object {
        /**
         * Only exact float matches count, so 1.3f is ignored by set and dropped by restore.
         */
        val RATES = listOf(1.0f, 1.25f, 1.5f, 2.0f)
    }
}
