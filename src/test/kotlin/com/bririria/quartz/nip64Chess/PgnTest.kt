/*
 * Checks PGN writing and reading. A game written with tags reads back with the same moves, result
 * and tag values. The reader skips comments, variations and glyphs, takes only the first game of a
 * file, and stops replaying at the first illegal move.
 */
package com.bririria.quartz.nip64Chess

import kotlin.test.Test
import kotlin.test.assertEquals

class PgnTest {
    @Test
    fun aWrittenGameReadsBackTheSame() {
        val moves = listOf("e4", "e5", "Nf3", "Nc6", "Bb5", "a6", "Ba4", "Nf6", "O-O", "Be7", "Re1", "b5", "Bb3", "d6", "c3", "O-O", "h3", "Nb8", "d4", "Nbd7")
        val game = PgnGame(mapOf("White" to "Alice \"A\"", "Black" to "Bob", "Date" to "2026.12.15"), moves, "1/2-1/2")
        val text = Pgn.write(game)
        // The Event tag, absent from the map, is written first with "?".
        assertEquals("[Event \"?\"]", text.lines().first())
        val read = Pgn.read(text)
        assertEquals(moves, read.moves)
        assertEquals("1/2-1/2", read.result)
        // A quote in a tag value is escaped when written and restored when read.
        assertEquals("Alice \"A\"", read.tags["White"])
        // positions() includes the start, so it has one more entry than there are moves.
        assertEquals(moves.size + 1, read.positions().size)
    }

    @Test
    fun commentsVariationsAndGlyphsAreSkipped() {
        val text =
            """
            [White "A"]
            [Black "B"]

            1. e4 {best by test} e5 (1... c5 2. Nf3) 2. Nf3 $1 Nc6 ; a comment
            3. Bb5 a6 4. Bxc6 dxc6 0-1
            """.trimIndent()
        val game = Pgn.read(text)
        assertEquals(listOf("e4", "e5", "Nf3", "Nc6", "Bb5", "a6", "Bxc6", "dxc6"), game.moves)
        assertEquals("0-1", game.result)
        // Of a file of two games, the first is read.
        val first = Pgn.read("$text\n\n[White \"C\"]\n\n1. d4 1-0")
        assertEquals(game.moves to "0-1", first.moves to first.result)
        // Play stops at the first move that is not legal.
        assertEquals(3, PgnGame(emptyMap(), listOf("e4", "e5", "Ke3", "Nc6")).positions().size)
    }
}
