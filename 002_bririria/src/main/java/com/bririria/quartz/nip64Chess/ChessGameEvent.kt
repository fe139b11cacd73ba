/*
 * Stores a chess game as PGN text. build writes the game with Pgn.write and adds an `alt` summary.
 * game parses content back with Pgn.read on every call, without caching.
 */
package com.bririria.quartz.nip64Chess

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/** A chess game (NIP-64, kind 64): its PGN in `content`. */
@Immutable
class ChessGameEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    fun game(): PgnGame = Pgn.read(content)

    companion object {
        const val KIND = 64

        fun build(
            game: PgnGame,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<ChessGameEvent> =
            eventTemplate(KIND, Pgn.write(game), createdAt) {
                // A missing White or Black header shows as `?` in the summary.
                add(arrayOf("alt", "Chess game: ${game.tags["White"] ?: "?"} vs ${game.tags["Black"] ?: "?"}, ${game.result}"))
            }
    }
}
