/*
 * Index-based content type for completed games: contentType is applied to the item at that index.
 */
package com.bririria.amethyst.desktop.chess

import com.bririria.amethyst.commons.nip64Chess.CompletedGame

class CompletedGamesContentType(
    private val contentType: (CompletedGame) -> Any?,
    private val items: List<CompletedGame>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
