package com.bririria.kiko.player

import kotlinx.coroutines.CoroutineDispatcher

/** Dispatcher on which the player's game worker runs, started by the platform's [newGameThread]. */
interface GameThread {
    /** The dispatcher the game worker runs on. */
    val dispatcher: CoroutineDispatcher

    /** Closes the dispatcher. */
    fun close()
}
