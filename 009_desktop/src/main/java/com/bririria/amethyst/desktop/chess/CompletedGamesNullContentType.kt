/*
 * Gives every completed game a null content type, whatever its fields.
 */
package com.bririria.amethyst.desktop.chess

import com.bririria.amethyst.commons.nip64Chess.CompletedGame

object CompletedGamesNullContentType : (CompletedGame) -> Nothing? {
    override fun invoke(game: CompletedGame): Nothing? = null
}
