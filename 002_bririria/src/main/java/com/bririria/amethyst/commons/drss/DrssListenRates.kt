package com.bririria.amethyst.commons.drss

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Per-feed playback speed, so different feeds can be played at different speeds.
 */
@Stable
class DrssListenRates {
    private val rates = MutableStateFlow<Map<String, Float>>(emptyMap())

    val flow: StateFlow<Map<String, Float>> = rates

    /** The rate for [feed], or normal when none is chosen. */
    fun of(feed: String): Float = rates.value[feed] ?: 1f

    /** Record a choice. Anything off the list is ignored rather than clamped. */
    fun set(
        feed: String,
        rate: Float,
    ) {
        // The match is exact, so 1.3f is dropped and not rounded to 1.25f.
        if (rate !in RATES) return
        rates.update {
            // Normal speed is stored as no entry, so the map only holds rates other than 1f.
            if (rate == 1f) it - feed else it + (feed to rate)
        }
    }

    /** Seed from storage. Rates off the list, and normal speed, are dropped. */
    fun restore(saved: Map<String, Float>) {
        // This replaces the whole map; it does not merge.
        rates.value = saved.filterValues { it in RATES && it != 1f }
    }

    companion object {
        val RATES = listOf(1f, 1.25f, 1.5f, 2f)
    }
}
