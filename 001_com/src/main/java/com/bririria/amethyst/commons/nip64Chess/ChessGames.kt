package com.bririria.amethyst.commons.nip64Chess

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip64Chess.ChessAbandonmentClaimEvent
import com.bririria.quartz.nip64Chess.ChessAcceptEvent
import com.bririria.quartz.nip64Chess.ChessChallengeEvent
import com.bririria.quartz.nip64Chess.ChessDrawAcceptEvent
import com.bririria.quartz.nip64Chess.ChessGameEvent
import com.bririria.quartz.nip64Chess.ChessMoveEvent
import com.bririria.quartz.nip64Chess.ChessResignEvent
import com.bririria.quartz.nip64Chess.Color
import com.bririria.quartz.nip64Chess.LiveChessGameState

/** The kinds of a live game's events after its challenge. */
val LIVE_CHESS_KINDS = listOf(ChessAcceptEvent.KIND, ChessMoveEvent.KIND, ChessDrawAcceptEvent.KIND, ChessResignEvent.KIND, ChessAbandonmentClaimEvent.KIND)

/** Every chess kind: published games (NIP-64), challenges and the live games' events. */
val ALL_CHESS_KINDS = listOf(ChessGameEvent.KIND, ChessChallengeEvent.KIND) + LIVE_CHESS_KINDS

/** A finished live game, for the list of completed games. */
data class CompletedGame(
    val id: HexKey,
    val whitePubkey: HexKey,
    val blackPubkey: HexKey,
    val whiteDisplayName: String? = null,
    val blackDisplayName: String? = null,
    /** The result as PGN writes it (`1-0`, `0-1`, `1/2-1/2`). */
    val result: String,
    val winner: Color?,
    val moveCount: Int,
) {
    val isDraw: Boolean get() = winner == null

    fun didUserWin(userPubkey: HexKey): Boolean = winner != null && userPubkey == if (winner == Color.WHITE) whitePubkey else blackPubkey
}

/** A live game others play, to watch, or a published game (kind 64: both keys are its publisher's, the names come from its PGN), to replay. */
data class PublicGame(
    val id: HexKey,
    val whitePubkey: HexKey,
    val blackPubkey: HexKey,
    val whiteDisplayName: String? = null,
    val blackDisplayName: String? = null,
    val moveCount: Int,
)

/** The live game [gameId] names (the id of its challenge) as [viewer] sees it, from what [cache] holds; null until the challenge is there. */
fun chessGameState(
    cache: LocalCache,
    gameId: HexKey,
    viewer: HexKey,
): LiveChessGameState? {
    val challenge = cache.getNoteIfExists(gameId)?.event as? ChessChallengeEvent ?: return null
    val events = cache.notesMatching(Filter(kinds = LIVE_CHESS_KINDS, tags = mapOf("e" to listOf(gameId)))).mapNotNull { it.event }
    return LiveChessGameState.from(challenge, events, viewer)
}

/** The games of the lobby's lists, for [account]: its games in play (challenges included), its finished games, and others' games. */
class ChessGameLists(
    val active: Map<HexKey, LiveChessGameState>,
    val completed: List<CompletedGame>,
    val public: List<PublicGame>,
) {
    companion object {
        /** The lists from the challenges and published games in [cache], newest first; [dismissed] games stay out of the completed list. */
        fun of(
            cache: LocalCache,
            account: Account,
            dismissed: Set<HexKey> = emptySet(),
        ): ChessGameLists {
            val me = account.pubKey
            val active = LinkedHashMap<HexKey, LiveChessGameState>()
            val completed = ArrayList<CompletedGame>()
            val public = ArrayList<PublicGame>()
            cache.notesMatching(Filter(kinds = listOf(ChessChallengeEvent.KIND, ChessGameEvent.KIND))).forEach { note ->
                val event = note.event
                if (event is ChessGameEvent) {
                    val game = event.game()
                    public.add(PublicGame(event.id, event.pubKey, event.pubKey, game.tags["White"], game.tags["Black"], game.moves.size))
                    return@forEach
                }
                if (account.isHidden(note.author ?: return@forEach)) return@forEach
                val state = chessGameState(cache, note.idHex, me) ?: return@forEach
                val result = state.result
                when {
                    state.playerColor == null -> public.add(PublicGame(state.gameId, state.whitePubkey, state.blackPubkey, moveCount = state.moves.size))
                    result == null -> active[state.gameId] = state
                    state.gameId !in dismissed -> completed.add(CompletedGame(state.gameId, state.whitePubkey, state.blackPubkey, result = result.pgn, winner = result.winner, moveCount = state.moves.size))
                }
            }
            return ChessGameLists(active, completed, public)
        }
    }
}
