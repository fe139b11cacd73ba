/*
 * Checks the chess rules of ChessPosition by playing SAN moves from the start. It covers castling
 * both ways and its refusals, en passant, promotion to a chosen piece, mate and stalemate, and SAN
 * telling apart two knights. play returns a new position, so one prefix can be extended several
 * ways.
 */
package com.bririria.quartz.nip64Chess

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChessRulesTest {
    /**
     * Each SAN is looked up with moveOfSan and played; assertNotNull fails with that SAN as its
     * message if the move is not legal, stopping the test at the first bad move.
     */
    private fun ChessPosition.then(vararg moves: String): ChessPosition = moves.fold(this) { position, san -> position.play(assertNotNull(position.moveOfSan(san), san)) }

    private fun play(vararg moves: String) = ChessPosition.START.then(*moves)

    /**
     * The !! makes a misspelt square name fail at once.
     */
    private fun ChessPosition.at(square: String) = pieceAt(squareOf(square)!!)

    @Test
    fun castlingBothWaysMovesTheRookAndIsRefusedThroughAnAttackedSquare() {
        // Both sides clear the squares between king and rooks on both wings, so castling is open
        // to either side.
        val ready = play("e4", "e5", "Nf3", "Nc6", "Bc4", "Bc5", "d3", "d6", "Be3", "Be6", "Nc3", "Nf6", "Qd2", "Qd7")
        val short = ready.then("O-O")
        assertEquals(ChessPiece(PieceType.KING, Color.WHITE), short.at("g1"))
        assertEquals(ChessPiece(PieceType.ROOK, Color.WHITE), short.at("f1"))
        // After white's short castling it is black's turn, so "O-O-O" puts black's king on c8 and
        // rook on d8.
        val long = short.then("O-O-O")
        assertEquals(ChessPiece(PieceType.KING, Color.BLACK), long.at("c8"))
        assertEquals(ChessPiece(PieceType.ROOK, Color.BLACK), long.at("d8"))
        assertNull(long.at("a8"))
        // The white king already castled: no castling again, nor after the king moved and came back.
        assertNull(long.then("a3", "a6").moveOfSan("O-O-O"))
        assertNull(ready.then("Ke2", "a6", "Ke1", "a5").moveOfSan("O-O"))

        // The bishop on a6 attacks f1, which the king passes: no short castling until it is blocked.
        val attacked = play("e4", "b6", "g3", "Ba6", "Bg2", "Nc6", "Nf3", "Nf6")
        // With e2 and d3 empty, the bishop on a6 sees f1.
        assertNull(attacked.moveOfSan("O-O"))
        // d3 blocks the diagonal, so castling becomes legal.
        assertNotNull(attacked.then("d3", "e6").moveOfSan("O-O"))
    }

    @Test
    fun enPassantTakesThePawnThatJustPassedAndOnlyAtOnce() {
        // Black's d-pawn passes d6 beside white's pawn on e5, so exd6 takes it en passant.
        val passed = play("e4", "a6", "e5", "d5")
        val taken = passed.then("exd6")
        // The taken pawn is removed from d5, not from the target square d6.
        assertNull(taken.at("d5"))
        assertEquals(ChessPiece(PieceType.PAWN, Color.WHITE), taken.at("d6"))
        // After one more pair of moves the right is gone.
        assertNull(passed.then("a3", "a5").moveOfSan("exd6"))
    }

    @Test
    fun aPawnOnTheLastRankBecomesThePieceChosen() {
        // White's pawn takes the bishop on g7; black's rook stands on h8 while g8 and f8 are
        // empty, so a queen on h8 checks along the eighth rank.
        val before = play("h4", "g5", "hxg5", "h6", "gxh6", "Bg7", "hxg7", "Nf6")
        val queen = assertNotNull(before.findMove("g7", "h8"))
        assertEquals("gxh8=Q+", before.san(queen))
        assertEquals(ChessPiece(PieceType.KNIGHT, Color.WHITE), before.then("gxh8=N").at("h8"))
        // One target square and four promotion pieces make four distinct moves.
        assertEquals(4, before.legalMoves().count { it.from == squareOf("g7") && it.to == squareOf("h8") })
    }

    @Test
    fun mateAndStalemateEndTheMoves() {
        val foolsMate = play("f3", "e5", "g4")
        assertEquals("Qh4#", foolsMate.san(foolsMate.moveOfSan("Qh4")!!))
        val mated = foolsMate.then("Qh4")
        assertTrue(mated.isCheckmate())
        assertFalse(mated.isStalemate())

        // After this line black has no legal move and is not in check.
        val stalemate = play("e3", "a5", "Qh5", "Ra6", "Qxa5", "h5", "h4", "Rah6", "Qxc7", "f6", "Qxd7+", "Kf7", "Qxb7", "Qd3", "Qxb8", "Qh7", "Qxc8", "Kg6", "Qe6")
        assertTrue(stalemate.isStalemate())
        assertFalse(stalemate.isCheck())
        assertTrue(stalemate.legalMoves().isEmpty())
    }

    @Test
    fun sanNamesTheKnightThatMovesWhenTwoCould() {
        // Both white knights, on b1 and f3, can reach d2 now that the d-pawn has left it.
        val position = play("Nf3", "a6", "d3", "a5")
        val move = assertNotNull(position.moveOfSan("Nbd2"))
        assertEquals(squareOf("b1"), move.from)
        assertEquals("Nfd2", position.san(position.findMove("f3", "d2")!!))
        // Plain "Nd2" is ambiguous and matches no move.
        assertNull(position.moveOfSan("Nd2"))
    }
}
