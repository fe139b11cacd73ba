package com.bririria.amethyst.commons.nip64Chess

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip64Chess.ChessAbandonmentClaimEvent
import com.bririria.quartz.nip64Chess.ChessAcceptEvent
import com.bririria.quartz.nip64Chess.ChessDrawAcceptEvent
import com.bririria.quartz.nip64Chess.ChessGameEvent
import com.bririria.quartz.nip64Chess.ChessMoveEvent
import com.bririria.quartz.nip64Chess.ChessResignEvent
import com.bririria.quartz.nip64Chess.LiveChessGameState
import com.bririria.quartz.nip64Chess.PgnGame
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.plus

/**
 * One game on the game screen, [gameId] being its challenge's id (a live game) or a published
 * game's id (kind 64, replayed). [state] and [replay] follow the cache as the game's events
 * arrive; the actions sign and send the viewer's events through [account].
 */
class ChessGameViewModel(
    val gameId: HexKey,
    val account: Account,
) : ViewModel() {
    private val cache = account.cache

    private fun loadState(): LiveChessGameState? = chessGameState(cache, gameId, account.pubKey)

    private fun loadReplay(): PgnGame? = (cache.getNoteIfExists(gameId)?.event as? ChessGameEvent)?.game()

    private val changes = cache.live.newEventBundles.onSubscription { emit(emptySet()) }

    val state: StateFlow<LiveChessGameState?> = changes.map { loadState() }.stateIn(viewModelScope + Dispatchers.Default, SharingStarted.Eagerly, loadState())

    val replay: StateFlow<PgnGame?> = changes.map { loadReplay() }.stateIn(viewModelScope + Dispatchers.Default, SharingStarted.Eagerly, loadReplay())

    /** The filters that bring this game's events from the relays. */
    val filters: List<Filter> = listOf(Filter(ids = listOf(gameId)), Filter(kinds = LIVE_CHESS_KINDS, tags = mapOf("e" to listOf(gameId))))

    /** The ply the board shows while replaying; null follows the latest. */
    val shownPly = MutableStateFlow<Int?>(null)

    private fun game(): LiveChessGameState = state.value ?: throw IllegalStateException("The game is not loaded yet")

    /** Plays the viewer's move from [from] to [to] (square names, a pawn promoting to a queen), offering a draw with it when [offerDraw]. */
    suspend fun move(
        from: String,
        to: String,
        offerDraw: Boolean,
    ) {
        val game = game()
        check(game.isPlayerTurn) { "It is not your move" }
        val move = game.position.findMove(from, to) ?: throw IllegalArgumentException("Illegal move: $from-$to")
        send(ChessMoveEvent.build(gameId, game.opponentPubkey, game.position.san(move), game.moves.size + 1, offerDraw))
        shownPly.value = null
    }

    /** Takes up the challenge made to the viewer. */
    suspend fun accept() {
        val game = game()
        check(game.isIncomingChallenge) { "This challenge is not for you" }
        send(ChessAcceptEvent.build(gameId, game.challengerPubkey))
    }

    suspend fun resign() {
        val game = game()
        check(!game.isFinished && game.playerColor != null) { "You do not play this game" }
        send(ChessResignEvent.build(gameId, game.opponentPubkey))
    }

    suspend fun acceptDraw() {
        val game = game()
        check(game.canAcceptDraw) { "No draw is offered" }
        send(ChessDrawAcceptEvent.build(gameId, game.opponentPubkey))
    }

    suspend fun claimAbandonment() {
        val game = game()
        check(game.canClaimAbandonment(TimeUtils.now())) { "The opponent may still move" }
        send(ChessAbandonmentClaimEvent.build(gameId, game.opponentPubkey))
    }

    private suspend fun <T : Event> send(template: EventTemplate<T>) {
        account.sendAutomatic(account.sign(template))
    }
}
