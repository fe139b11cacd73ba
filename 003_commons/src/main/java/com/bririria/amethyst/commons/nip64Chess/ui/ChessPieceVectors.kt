/*
 * Builds twelve chess piece icons as vector images on a 45 by 45 viewport, each shown at 45 dp.
 * Each icon joins one of six filled outline paths with one of six stroked letter paths through
 * piece(). piece() picks the fill and letter colours from the side, and the outline is always
 * stroked dark. The shape and letter lambdas are shared by both sides, and all twelve icons are
 * built together when the object is first used.
 */
package com.bririria.amethyst.commons.nip64Chess.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The twelve pieces, plain placeholders: one solid shape per piece type (a disc for the pawn, a
 * horse's head for the knight, a mitre for the bishop, a tower for the rook, a crown for the queen,
 * a crossed crown for the king), light or dark with an outline, and the piece's letter on it.
 */
object ChessPieceVectors {
    /**
     * These are the only two colours; white pieces take the first as fill, black pieces the
     * second, and every outline uses the second.
     */
    private val light = Color(0xFFF7F3EA)
    private val dark = Color(0xFF2B2B2B)

    /**
     * The head is an almost full circle of radius 9 starting at (22.5, 12). The arc ends a
     * hundredth short of its start, because an arc whose end point equals its start draws nothing.
     * The base is a separate trapezoid from y 28 to 38.
     */
    private val pawnShape: PathBuilder.() -> Unit = {
        moveTo(22.5f, 12f)
        arcTo(9f, 9f, 0f, true, true, 22.49f, 12f)
        moveTo(13f, 38f)
        lineTo(32f, 38f)
        lineTo(29f, 28f)
        lineTo(16f, 28f)
        close()
    }
    private val knightShape: PathBuilder.() -> Unit = {
        moveTo(12f, 39f)
        lineTo(33f, 39f)
        lineTo(34f, 16f)
        lineTo(24f, 6f)
        lineTo(20f, 9f)
        lineTo(9f, 20f)
        lineTo(12f, 25f)
        lineTo(19f, 22f)
        close()
    }
    private val bishopShape: PathBuilder.() -> Unit = {
        moveTo(22.5f, 5f)
        lineTo(33f, 22f)
        lineTo(28f, 32f)
        lineTo(34f, 39f)
        lineTo(11f, 39f)
        lineTo(17f, 32f)
        lineTo(12f, 22f)
        close()
    }
    /**
     * The top edge has three merlons 5 units wide and two gaps between them cut 4 deep, from x 10
     * to 35.
     */
    private val rookShape: PathBuilder.() -> Unit = {
        moveTo(10f, 39f)
        lineTo(35f, 39f)
        lineTo(35f, 8f)
        lineTo(30f, 8f)
        lineTo(30f, 12f)
        lineTo(25f, 12f)
        lineTo(25f, 8f)
        lineTo(20f, 8f)
        lineTo(20f, 12f)
        lineTo(15f, 12f)
        lineTo(15f, 8f)
        lineTo(10f, 8f)
        close()
    }
    /**
     * The crown has four points, at x 5, 17, 28 and 40, with dips down to y 17 or 18 between them.
     */
    private val queenShape: PathBuilder.() -> Unit = {
        moveTo(9f, 39f)
        lineTo(36f, 39f)
        lineTo(40f, 9f)
        lineTo(32f, 18f)
        lineTo(28f, 6f)
        lineTo(22.5f, 17f)
        lineTo(17f, 6f)
        lineTo(13f, 18f)
        lineTo(5f, 9f)
        close()
    }
    /**
     * The cross rises to y 1, higher than any other piece, above a body that runs from y 14 to 39.
     */
    private val kingShape: PathBuilder.() -> Unit = {
        moveTo(8f, 39f)
        lineTo(37f, 39f)
        lineTo(37f, 14f)
        lineTo(25f, 14f)
        lineTo(25f, 9f)
        lineTo(29f, 9f)
        lineTo(29f, 5f)
        lineTo(25f, 5f)
        lineTo(25f, 1f)
        lineTo(20f, 1f)
        lineTo(20f, 5f)
        lineTo(16f, 5f)
        lineTo(16f, 9f)
        lineTo(20f, 9f)
        lineTo(20f, 14f)
        lineTo(8f, 14f)
        close()
    }

    // The letters are drawn as strokes in the box x 19..27, y 20..32.
    private val letterK: PathBuilder.() -> Unit = {
        moveTo(19f, 20f)
        lineTo(19f, 32f)
        moveTo(27f, 20f)
        lineTo(19f, 26f)
        lineTo(27f, 32f)
    }
    /**
     * Q is a closed box with a short tail crossing its lower right corner.
     */
    private val letterQ: PathBuilder.() -> Unit = {
        moveTo(19f, 20f)
        lineTo(27f, 20f)
        lineTo(27f, 31f)
        lineTo(19f, 31f)
        close()
        moveTo(24f, 28f)
        lineTo(28f, 33f)
    }
    private val letterR: PathBuilder.() -> Unit = {
        moveTo(19f, 32f)
        lineTo(19f, 20f)
        lineTo(26f, 20f)
        lineTo(27f, 23f)
        lineTo(26f, 26f)
        lineTo(19f, 26f)
        moveTo(23f, 26f)
        lineTo(27f, 32f)
    }
    /**
     * B has two bowls, the upper one ending at y 26 and the lower one at y 32.
     */
    private val letterB: PathBuilder.() -> Unit = {
        moveTo(19f, 32f)
        lineTo(19f, 20f)
        lineTo(25f, 20f)
        lineTo(26f, 23f)
        lineTo(24f, 26f)
        lineTo(19f, 26f)
        moveTo(24f, 26f)
        lineTo(27f, 29f)
        lineTo(25f, 32f)
        lineTo(19f, 32f)
    }
    private val letterN: PathBuilder.() -> Unit = {
        moveTo(19f, 32f)
        lineTo(19f, 20f)
        lineTo(27f, 32f)
        lineTo(27f, 20f)
    }
    /**
     * P is R without its leg.
     */
    private val letterP: PathBuilder.() -> Unit = {
        moveTo(19f, 32f)
        lineTo(19f, 20f)
        lineTo(26f, 20f)
        lineTo(27f, 23f)
        lineTo(26f, 26f)
        lineTo(19f, 26f)
    }

    /**
     * The body is drawn first and the letter over it, so the letter is never hidden. The letter
     * path has no fill, only a rounded stroke of width 2. Its ink is the opposite of the fill, so
     * it stands out on either side.
     */
    private fun piece(
        name: String,
        white: Boolean,
        shape: PathBuilder.() -> Unit,
        letter: PathBuilder.() -> Unit,
    ): ImageVector {
        val fill = if (white) light else dark
        val ink = if (white) dark else light
        return ImageVector
            .Builder(name, 45.dp, 45.dp, 45f, 45f)
            .path(fill = SolidColor(fill), stroke = SolidColor(dark), strokeLineWidth = 1.5f, strokeLineJoin = StrokeJoin.Round, pathBuilder = shape)
            .path(stroke = SolidColor(ink), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round, pathBuilder = letter)
            .build()
    }

    /**
     * Each icon's name is its vector name. The two sides use the same shape and letter and differ
     * only in colour.
     */
    val whiteKing = piece("whiteKing", true, kingShape, letterK)
    val whiteQueen = piece("whiteQueen", true, queenShape, letterQ)
    val whiteRook = piece("whiteRook", true, rookShape, letterR)
    val whiteBishop = piece("whiteBishop", true, bishopShape, letterB)
    val whiteKnight = piece("whiteKnight", true, knightShape, letterN)
    val whitePawn = piece("whitePawn", true, pawnShape, letterP)
    val blackKing = piece("blackKing", false, kingShape, letterK)
    val blackQueen = piece("blackQueen", false, queenShape, letterQ)
    val blackRook = piece("blackRook", false, rookShape, letterR)
    val blackBishop = piece("blackBishop", false, bishopShape, letterB)
    val blackKnight = piece("blackKnight", false, knightShape, letterN)
    val blackPawn = piece("blackPawn", false, pawnShape, letterP)
}
