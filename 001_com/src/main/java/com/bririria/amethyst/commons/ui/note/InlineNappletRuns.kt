/*
 * Lets a single inline napplet run at a time in the whole app. live holds the current run, or
 * null. start replaces it outright, while release and stopApp clear it only if it still belongs to
 * the given card or coordinate. A card from an earlier run therefore cannot end a newer one, and
 * update makes that compare-and-clear atomic.
 */
package com.bririria.amethyst.commons.ui.note

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/** The one inline napplet that runs app-wide: the card that started it and the app's coordinate. */
object InlineNappletRuns {
    class Run(
        val card: String,
        val coordinate: String,
    )

    private val mutableLive = MutableStateFlow<Run?>(null)
    val live: StateFlow<Run?> = mutableLive.asStateFlow()

    /** [card] runs [coordinate]; the card that ran before falls back to its poster. */
    fun start(
        card: String,
        coordinate: String,
    ) {
        /**
         * A card starting the coordinate already running takes the run over, and runs(coordinate)
         * stays true throughout because its output is deduplicated.
         */
        mutableLive.value = Run(card, coordinate)
    }

    /** Ends the run when it is [card]'s. */
    fun release(card: String) = mutableLive.update { if (it?.card == card) null else it }

    /** Whether [coordinate] runs in some card. */
    fun runs(coordinate: String): Flow<Boolean> = live.map { it?.coordinate == coordinate }.distinctUntilChanged()

    /** Ends the run when it is [coordinate]'s. */
    fun stopApp(coordinate: String) = mutableLive.update { if (it?.coordinate == coordinate) null else it }
}
