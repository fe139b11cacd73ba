/*
 * Content-type function that gives every active-game entry the same null type, ignoring the entry.
 */
package com.bririria.amethyst.desktop.chess

import com.bririria.quartz.nip64Chess.LiveChessGameState

object ActiveGamesNullContentType : (Map.Entry<String, LiveChessGameState>) -> Nothing? {
    override fun invoke(entry: Map.Entry<String, LiveChessGameState>): Nothing? = null
}
