/*
 * Wraps a chess list callback and its argument in a no-argument function object, so a row's click
 * handler is a value holding exactly what it passes. Selecting passes only an id, while dismissing
 * and watching pass the whole game.
 */
package com.bririria.amethyst.desktop.chess

import com.bririria.amethyst.commons.nip64Chess.CompletedGame
import com.bririria.amethyst.commons.nip64Chess.PublicGame

/** Opens the active game [gameId]. */
class SelectActiveGameAction(
    private val onSelectGame: (String) -> Unit,
    private val gameId: String,
) : () -> Unit {
    override fun invoke() = onSelectGame(gameId)
}

/** Opens the completed [game]. */
class SelectGameAction(
    private val onSelectGame: (String) -> Unit,
    private val game: CompletedGame,
) : () -> Unit {
    /**
     * Passes the game's id, the same callback shape the active games use.
     */
    override fun invoke() = onSelectGame(game.id)
}

/** Takes the completed [game] off the list. */
class DismissGameAction(
    private val onDismissGame: (CompletedGame) -> Unit,
    private val game: CompletedGame,
) : () -> Unit {
    override fun invoke() = onDismissGame(game)
}

/** Opens the public [game] to watch or replay. */
class WatchGameAction(
    private val onWatchGame: (PublicGame) -> Unit,
    private val game: PublicGame,
) : () -> Unit {
    override fun invoke() = onWatchGame(game)
}
