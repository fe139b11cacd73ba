package com.bririria.amethyst.desktop.chess

import com.bririria.amethyst.commons.nip64Chess.CompletedGame

// Maps a list index to the key of the item at that index.
class CompletedGamesKey(
    private val key: (CompletedGame) -> Any,
    private val items: List<CompletedGame>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items. Each key must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
