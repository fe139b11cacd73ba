/*
 * Replays a live chess game from its signed events into one immutable snapshot for a given viewer,
 * and records how a game ended. from checks the challenge, keeps the two players' events for this
 * game, and walks them in time order. Meanwhile playWaiting applies queued moves as soon as their
 * time, ply number, author and legality fit, and accept, resign, draw-accept and abandonment
 * events are applied between moves. The resulting LiveChessGameState answers viewer questions,
 * such as whose turn it is or whether a claim or a draw acceptance is open.
 */
package com.bririria.quartz.nip64Chess

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey

/** How a game ended. */
enum class ChessTermination {
    CHECKMATE,
    STALEMATE,
    RESIGNATION,
    DRAW_AGREED,
    ABANDONMENT,
}

/** A finished game's [winner] (null for a draw) and how it ended. */
data class ChessResult(
    val winner: Color?,
    val termination: ChessTermination,
) {
    /** The result as PGN writes it. */
    val pgn: String get() = winner?.let { if (it == Color.WHITE) "1-0" else "0-1" } ?: "1/2-1/2"
}

/**
 * A live game as [viewerPubkey] sees it, built from its challenge and the events that name it
 * ([from]). Only the players' events count: the challenged player's acceptance starts the game;
 * a move counts when its author is to move and its SAN is legal there; a move's draw offer stands
 * until the other side moves (declining it) or accepts; a player may resign at any time, and may
 * claim the game when the opponent, to move, has let [ABANDONMENT_SECONDS] pass since the last move.
 */
class LiveChessGameState(
    val gameId: HexKey,
    val viewerPubkey: HexKey,
    val whitePubkey: HexKey,
    val blackPubkey: HexKey,
    val challengerPubkey: HexKey,
    val accepted: Boolean,
    /** The moves played, in SAN. */
    val moves: List<String>,
    /** The position before the first move, then after each move. */
    val positions: List<ChessPosition>,
    /** The side whose standing draw offer the other may accept. */
    val drawOfferedBy: Color?,
    val result: ChessResult?,
    /** When the last move (or the acceptance, or the challenge) was made. */
    val lastActivityAt: Long,
) {
    /**
     * from always starts positions with the start position, so last has an element to return.
     */
    val position: ChessPosition get() = positions.last()

    /** The viewer's side, or null when the viewer does not play. */
    val playerColor: Color? = when (viewerPubkey) {
        // A viewer whose key matches both players is seen as white.
        whitePubkey -> Color.WHITE
        blackPubkey -> Color.BLACK
        else -> null
    }

    /**
     * For a viewer who does not play, playerColor is null and this gives the white key.
     */
    val opponentPubkey: HexKey get() = if (playerColor == Color.WHITE) blackPubkey else whitePubkey

    val isFinished: Boolean get() = result != null

    /**
     * A non-player is never on turn, since sideToMove is never null.
     */
    val isPlayerTurn: Boolean get() = !isFinished && accepted && playerColor == position.sideToMove

    /** Whether the viewer is the challenged player and has not accepted yet. */
    val isIncomingChallenge: Boolean get() = !accepted && playerColor != null && viewerPubkey != challengerPubkey

    fun pubkeyOf(color: Color): HexKey = if (color == Color.WHITE) whitePubkey else blackPubkey

    /** Whether the viewer may claim the game at [now] (seconds) because the opponent stopped moving. */
    fun canClaimAbandonment(now: Long): Boolean =
        !isFinished && accepted && playerColor != null && playerColor != position.sideToMove && now - lastActivityAt >= ABANDONMENT_SECONDS

    /** The viewer's opponent's draw offer is standing. */
    val canAcceptDraw: Boolean get() = !isFinished && playerColor != null && drawOfferedBy == playerColor.opposite()

    companion object {
        /** How long the player to move may stay silent before the other may claim the game. */
        const val ABANDONMENT_SECONDS = 300L

        /** The game [challenge] opened, after [events] (in any order; events of other games are ignored). */
        fun from(
            challenge: ChessChallengeEvent,
            events: List<Event>,
            viewerPubkey: HexKey,
        ): LiveChessGameState? {
            // A challenge without a `p` tag for either colour gives no game.
            val white = challenge.player(Color.WHITE) ?: return null
            val black = challenge.player(Color.BLACK) ?: return null
            // The author must be one of the players; the other player is the only one whose
            // acceptance counts.
            if (challenge.pubKey != white && challenge.pubKey != black) return null
            val challenged = if (challenge.pubKey == white) black else white
            // Only events that name this challenge in their `e` tag and are signed by white or
            // black are kept, so other keys cannot change the game.
            val ofGame = events.filterIsInstance<LiveChessGameEvent>().filter { it.gameId() == challenge.id && (it.pubKey == white || it.pubKey == black) }
            // Events of one second are taken in the order they can be made: the acceptance, the moves, then the end.
            val timeline = ofGame.sortedWith(compareBy<LiveChessGameEvent>({ it.createdAt }, { if (it is ChessAcceptEvent) 0 else if (it is ChessMoveEvent) 1 else 2 }, { it.id }))
            // Moves also go into a separate queue, because a move's place depends on its ply
            // number as well as its time.
            val waitingMoves = ofGame.filterIsInstance<ChessMoveEvent>().sortedWith(compareBy({ it.createdAt }, { it.id })).toMutableList()

            var accepted = false
            val moves = ArrayList<String>()
            val positions = arrayListOf(ChessPosition.START)
            var offer: Color? = null
            var result: ChessResult? = null
            // Starts at the challenge time, so an abandonment claim can be measured before any
            // move.
            var lastActivity = challenge.createdAt

            // Any key that is not white counts as black; the filter above already limits authors
            // to the two players.
            fun colorOf(pubKey: HexKey) = if (pubKey == white) Color.WHITE else Color.BLACK

            // Plays the waiting moves that fit, in ply order, up to the time [until].
            fun playWaiting(until: Long) {
                // Moves are played only after acceptance and only while there is no result.
                while (accepted && result == null) {
                    val position = positions.last()
                    // The oldest queued move is played whose time is at most [until], whose ply is
                    // the next one, whose author is on move and whose SAN is legal here. If none
                    // fits, replay waits for a later event. Ply 3 sent at time 10 and ply 2 sent
                    // at time 12 are both played at the event at 12, in ply order.
                    val next =
                        waitingMoves.firstOrNull { move ->
                            move.createdAt <= until && move.ply() == moves.size + 1 && colorOf(move.pubKey) == position.sideToMove && move.san()?.let(position::moveOfSan) != null
                        } ?: return
                    waitingMoves.remove(next)
                    // Both non-null assertions hold, because the search just checked the same SAN
                    // against the same position.
                    val move = position.moveOfSan(next.san()!!)!!
                    val after = position.play(move)
                    // The stored SAN is written again from the move, so spellings such as `0-0` or
                    // a missing `+` come out in standard form.
                    moves.add(position.san(move))
                    positions.add(after)
                    lastActivity = maxOf(lastActivity, next.createdAt)
                    // Every move replaces the standing offer: it becomes the mover's offer or is
                    // cleared, so moving declines the opponent's offer.
                    offer = if (next.offersDraw()) position.sideToMove else null
                    // Checkmate makes the mover the winner; stalemate is a draw.
                    if (after.isCheckmate()) result = ChessResult(position.sideToMove, ChessTermination.CHECKMATE)
                    if (after.isStalemate()) result = ChessResult(null, ChessTermination.STALEMATE)
                }
            }

            for (event in timeline) {
                if (result != null) break
                // Moves timed up to this event are applied first, so a resignation or claim is
                // judged against the position as it stood at that time.
                playWaiting(event.createdAt)
                if (result != null) break
                val side = colorOf(event.pubKey)
                // Move events match no branch here, because playWaiting has already handled them.
                when (event) {
                    is ChessAcceptEvent ->
                        if (!accepted && event.pubKey == challenged) {
                            accepted = true
                            lastActivity = event.createdAt
                        }
                    is ChessResignEvent -> result = ChessResult(side.opposite(), ChessTermination.RESIGNATION)
                    is ChessDrawAcceptEvent -> if (offer == side.opposite()) result = ChessResult(null, ChessTermination.DRAW_AGREED)
                    is ChessAbandonmentClaimEvent ->
                        if (accepted && positions.last().sideToMove != side && event.createdAt - lastActivity >= ABANDONMENT_SECONDS) {
                            result = ChessResult(side, ChessTermination.ABANDONMENT)
                        }
                }
            }
            // After the last event, moves still waiting are played without a time limit.
            playWaiting(Long.MAX_VALUE)
            return LiveChessGameState(challenge.id, viewerPubkey, white, black, challenge.pubKey, accepted, moves, positions, offer, result, lastActivity)
        }
    }
}
