/*
 * Defines the signed event types of a live chess game between two keys. Each type is a thin Event
 * subclass that reads its facts from tags, and its companion builder writes those same tags into
 * an event template. The challenge lists both players by colour. Every later event goes through
 * LiveChessGameEvent.build, which adds the game's id in an `e` tag, the opponent in a `p` tag, any
 * extra tags, and an `alt` text taken from the content. LiveChessGameState reads these events back
 * to replay a game.
 */
package com.bririria.quartz.nip64Chess

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.utils.TimeUtils

/*
 * The events of a live game between two keys. No NIP gives their kinds (NIP-64 has only the
 * finished game's PGN, kind 64), so this program chose regular kinds 6401-6406. A game is named by
 * the id of its challenge; every later event names it in an `e` tag and the other player in a `p` tag.
 */

/** A challenge (kind 6401): `p` [white key, "", `white`] and `p` [black key, "", `black`]; the author is one of them. */
@Immutable
class ChessChallengeEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * Takes the first `p` tag with at least four entries whose marker equals the colour's
     * lowercased enum name, the form build writes (`white`, `black`), and gives its key; null when
     * there is no such tag.
     */
    fun player(color: Color): HexKey? = tags.firstOrNull { it.size >= 4 && it[0] == "p" && it[3] == color.name.lowercase() }?.get(1)

    companion object {
        // Kinds 6401 to 6406 lie in the regular range, so relays keep every event instead of
        // replacing earlier ones.
        const val KIND = 6401

        // The author is not set here; whoever signs must be white or black, or
        // LiveChessGameState.from rejects the challenge.
        fun build(
            white: HexKey,
            black: HexKey,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<ChessChallengeEvent> =
            eventTemplate(KIND, "Chess challenge", createdAt) {
                add(arrayOf("p", white, "", "white"))
                add(arrayOf("p", black, "", "black"))
                add(arrayOf("alt", "Chess challenge"))
            }
    }
}

/** An event of a running game: [gameId] is its challenge's id. */
@Immutable
open class LiveChessGameEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    kind: Int,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : Event(id, pubKey, createdAt, kind, tags, content, sig) {
    /**
     * The first `e` tag with at least two entries names the game; null when the event has none.
     */
    fun gameId(): HexKey? = tags.firstOrNull { it.size >= 2 && it[0] == "e" }?.get(1)

    companion object {
        // Tags always come in this order: game, opponent, the extra [more] tags, then `alt`. The
        // content doubles as the `alt` text, so a resignation carries `Chess: resign`.
        fun <T : LiveChessGameEvent> build(
            kind: Int,
            gameId: HexKey,
            opponent: HexKey,
            content: String,
            createdAt: Long = TimeUtils.now(),
            more: List<Array<String>> = emptyList(),
        ): EventTemplate<T> =
            eventTemplate(kind, content, createdAt) {
                add(arrayOf("e", gameId))
                add(arrayOf("p", opponent))
                more.forEach { add(it) }
                add(arrayOf("alt", "Chess: $content"))
            }
    }
}

/** The challenged player takes the challenge up (kind 6402). */
@Immutable
class ChessAcceptEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : LiveChessGameEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 6402

        fun build(
            gameId: HexKey,
            opponent: HexKey,
        ): EventTemplate<ChessAcceptEvent> = build(KIND, gameId, opponent, "accept")
    }
}

/** A move (kind 6403): `move` [SAN], `ply` [its number, 1 for white's first], and `draw` [`offer`] when it offers a draw. */
@Immutable
class ChessMoveEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : LiveChessGameEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /**
     * The SAN is read from the `move` tag, not from the content, though build writes it to both.
     */
    fun san(): String? = tags.firstOrNull { it.size >= 2 && it[0] == "move" }?.get(1)

    /**
     * A missing or non-numeric `ply` gives null, and replay never plays such a move.
     */
    fun ply(): Int? = tags.firstOrNull { it.size >= 2 && it[0] == "ply" }?.get(1)?.toIntOrNull()

    /**
     * Only a `draw` tag whose value is exactly `offer` counts.
     */
    fun offersDraw(): Boolean = tags.any { it.size >= 2 && it[0] == "draw" && it[1] == "offer" }

    companion object {
        const val KIND = 6403

        /**
         * listOfNotNull leaves out the `draw` tag when no draw is offered. [ply] counts from 1 for
         * white's first move, so black's first move is 2.
         */
        fun build(
            gameId: HexKey,
            opponent: HexKey,
            san: String,
            ply: Int,
            offerDraw: Boolean,
        ): EventTemplate<ChessMoveEvent> =
            build(
                KIND,
                gameId,
                opponent,
                san,
                more = listOfNotNull(arrayOf("move", san), arrayOf("ply", ply.toString()), if (offerDraw) arrayOf("draw", "offer") else null),
            )
    }
}

/** The player takes the opponent's draw offer (kind 6404). */
@Immutable
class ChessDrawAcceptEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : LiveChessGameEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 6404

        fun build(
            gameId: HexKey,
            opponent: HexKey,
        ): EventTemplate<ChessDrawAcceptEvent> = build(KIND, gameId, opponent, "draw accepted")
    }
}

/** The author resigns (kind 6405). */
@Immutable
class ChessResignEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : LiveChessGameEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 6405

        fun build(
            gameId: HexKey,
            opponent: HexKey,
        ): EventTemplate<ChessResignEvent> = build(KIND, gameId, opponent, "resign")
    }
}

/** The author claims the win because the opponent stopped moving (kind 6406; see [LiveChessGameState.ABANDONMENT_SECONDS]). */
@Immutable
class ChessAbandonmentClaimEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : LiveChessGameEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    companion object {
        const val KIND = 6406

        /**
         * The event records no elapsed time; LiveChessGameState.from checks the claim against the
         * event's own createdAt.
         */
        fun build(
            gameId: HexKey,
            opponent: HexKey,
        ): EventTemplate<ChessAbandonmentClaimEvent> = build(KIND, gameId, opponent, "abandonment claimed")
    }
}
