/*
 * Turns an entry-based content-type function into an index-based one by applying contentType to
 * items[index].
 */
package com.bririria.amethyst.desktop.chess

import com.bririria.quartz.nip64Chess.LiveChessGameState

class ActiveGamesContentType(
    private val contentType: (Map.Entry<String, LiveChessGameState>) -> Any?,
    private val items: List<Map.Entry<String, LiveChessGameState>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
