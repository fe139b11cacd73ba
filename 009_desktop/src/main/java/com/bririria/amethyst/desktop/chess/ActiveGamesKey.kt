package com.bririria.amethyst.desktop.chess

import com.bririria.quartz.nip64Chess.LiveChessGameState

// Maps a list index to the key of the item at that index.
class ActiveGamesKey(
    private val key: (Map.Entry<String, LiveChessGameState>) -> Any,
    private val items: List<Map.Entry<String, LiveChessGameState>>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items. Each key must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
