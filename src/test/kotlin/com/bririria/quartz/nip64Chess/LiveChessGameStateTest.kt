/*
 * Checks LiveChessGameState, which folds a challenge and the events after it into the game as seen
 * by one player. It decides which moves count, whose turn it is, whether a draw is offered, and
 * how the game ends. Events are signed at chosen times through at, and state() always views the
 * game as white. The tests expect moves to follow their ply and legality rather than their
 * timestamps, and acceptance and moves to come before an ending event within one second.
 */
package com.bririria.quartz.nip64Chess

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LiveChessGameStateTest {
    private val white = NostrSignerInternal(KeyPair())
    private val black = NostrSignerInternal(KeyPair())
    /**
     * White challenges black at time 1000; its id ties every later event to this game.
     */
    private val challenge = at(white, 1_000, ChessChallengeEvent.build(white.pubKey, black.pubKey)) as ChessChallengeEvent
    private val id = challenge.id

    /**
     * Signs the template's kind, tags and content at the given time, so each test sets created_at
     * exactly.
     */
    private fun at(
        signer: NostrSignerInternal,
        time: Long,
        template: EventTemplate<*>,
    ): Event = runBlocking { signer.sign<Event>(time, template.kind, template.tags, template.content) }

    private fun move(
        signer: NostrSignerInternal,
        time: Long,
        san: String,
        ply: Int,
        offerDraw: Boolean = false,
    ) = at(signer, time, ChessMoveEvent.build(id, "", san, ply, offerDraw))

    /**
     * The !! expects from to build a state for this challenge.
     */
    private fun state(vararg events: Event) = LiveChessGameState.from(challenge, events.toList(), white.pubKey)!!

    /**
     * Black accepts ten seconds after the challenge; moves count only after this.
     */
    private val accept = at(black, 1_010, ChessAcceptEvent.build(id, white.pubKey))

    @Test
    fun onlyLegalMovesOfThePlayerToMoveCountOnceAccepted() {
        // A move before any acceptance is ignored and leaves white without a turn.
        val early = move(white, 1_005, "d4", 1)
        assertEquals(emptyList(), state(early).moves)
        assertTrue(state(early).isPlayerTurn.not())

        val stranger = NostrSignerInternal(KeyPair())
        // Only white's e4 and black's ply-2 e5 are kept: black's ply-1 move is out of turn, "e5"
        // is not a legal first move for white, and the stranger is neither player.
        val state =
            state(
                accept,
                move(black, 1_020, "e5", 1),
                move(white, 1_030, "e5", 1),
                move(stranger, 1_035, "e4", 1),
                // Black's answer carries an earlier time than white's move (clocks differ): it still follows it.
                move(black, 1_039, "e5", 2),
                move(white, 1_040, "e4", 1),
            )
        assertEquals(listOf("e4", "e5"), state.moves)
        assertTrue(state.isPlayerTurn)
        assertEquals(black.pubKey, state.opponentPubkey)
        // lastActivityAt is the latest time among the events, 1040 from white's e4, although
        // black's e5 at 1039 comes later in the game.
        assertEquals(1_040, state.lastActivityAt)
    }

    @Test
    fun aDrawOfferStandsUntilTheOtherSideMovesOrAcceptsIt() {
        // White's first move carries a draw offer.
        val offered = arrayOf(accept, move(white, 1_020, "e4", 1, offerDraw = true))
        assertEquals(Color.WHITE, state(*offered).drawOfferedBy)
        // From black's side the offer can be accepted.
        assertTrue(LiveChessGameState.from(challenge, offered.toList(), black.pubKey)!!.canAcceptDraw)

        // Black's move at 1030 ends the offer, so the acceptance at 1040 finds none and changes
        // nothing.
        val declined = state(*offered, move(black, 1_030, "e5", 2), at(black, 1_040, ChessDrawAcceptEvent.build(id, white.pubKey)))
        assertNull(declined.drawOfferedBy)
        assertNull(declined.result)

        // The acceptance at 1025 comes before black's move, so the game is drawn and the move at
        // 1030 is never played.
        val agreed = state(*offered, at(black, 1_025, ChessDrawAcceptEvent.build(id, white.pubKey)), move(black, 1_030, "e5", 2))
        assertEquals(ChessResult(null, ChessTermination.DRAW_AGREED), agreed.result)
        assertEquals(listOf("e4"), agreed.moves)
    }

    @Test
    fun resignationMateAndAbandonmentEndTheGame() {
        // The build calls take the opponent's key; white resigns at 1020, so white's move at 1030
        // comes after the end and is ignored.
        val resigned = state(accept, at(white, 1_020, ChessResignEvent.build(id, black.pubKey)), move(white, 1_030, "e4", 1))
        assertEquals(ChessResult(Color.BLACK, ChessTermination.RESIGNATION), resigned.result)
        assertEquals("0-1", resigned.result!!.pgn)
        assertTrue(resigned.moves.isEmpty())
        // Within one second, the acceptance and the moves come before the end, whatever their ids.
        val lateAccept = at(black, 1_050, ChessAcceptEvent.build(id, white.pubKey))
        val resign = ChessResignEvent.build(id, black.pubKey)
        // A resignation whose id sorts before the acceptance's.
        val earlyResign = generateSequence(0) { it + 1 }.map { at(white, 1_050, EventTemplate<Event>(0, resign.kind, resign.tags + arrayOf("n", "$it"), resign.content)) }.first { it.id < lateAccept.id }
        // Passed as resign, accept, move, yet the move is kept and the resignation takes effect
        // after it.
        val oneSecond = state(earlyResign, lateAccept, move(white, 1_050, "e4", 1))
        assertEquals(listOf("e4"), oneSecond.moves)
        assertEquals(Color.BLACK, oneSecond.result?.winner)

        // The fool's mate line, one second per move.
        val mated = state(accept, move(white, 1_020, "f3", 1), move(black, 1_021, "e5", 2), move(white, 1_022, "g4", 3), move(black, 1_023, "Qh4", 4))
        assertEquals(ChessResult(Color.BLACK, ChessTermination.CHECKMATE), mated.result)
        // The recorded SAN gains the mate sign, so moves are rewritten from the position rather
        // than copied from the event.
        assertEquals("Qh4#", mated.moves.last())

        // White moved at 1020; black, to move, stays silent. White's claim counts once the time is up, black's never.
        val waiting = arrayOf(accept, move(white, 1_020, "e4", 1))
        // A claim is allowed once now minus 1020 reaches wait, so 1020 + wait is the first second
        // that counts.
        val wait = LiveChessGameState.ABANDONMENT_SECONDS
        assertFalse(state(*waiting).canClaimAbandonment(1_020 + wait - 1))
        assertTrue(state(*waiting).canClaimAbandonment(1_020 + wait))
        // White's claim one second early gives no result.
        assertNull(state(*waiting, at(white, 1_020 + wait - 1, ChessAbandonmentClaimEvent.build(id, black.pubKey))).result)
        // Black is the side to move, so black's claim does not count.
        assertNull(state(*waiting, at(black, 1_020 + wait, ChessAbandonmentClaimEvent.build(id, white.pubKey))).result)
        // White's claim at the deadline ends the game for white.
        assertEquals(ChessResult(Color.WHITE, ChessTermination.ABANDONMENT), state(*waiting, at(white, 1_020 + wait, ChessAbandonmentClaimEvent.build(id, black.pubKey))).result)
    }
}
