/*
 * Defines basic chess types: sides, piece kinds with SAN letters and values, pieces, and moves
 * between squares numbered 0 to 63, rank by rank from a1. squareName and squareOf convert between
 * those numbers and names like `e4`.
 */
package com.bririria.quartz.nip64Chess

/** A side of the board. */
enum class Color {
    WHITE,
    BLACK,
    ;

    fun opposite(): Color = if (this == WHITE) BLACK else WHITE
}

/** A kind of chess piece, with its SAN letter and its usual material value (the king has none). */
enum class PieceType(
    val letter: Char,
    val value: Int,
) {
    KING('K', 0),
    QUEEN('Q', 9),
    ROOK('R', 5),
    BISHOP('B', 3),
    KNIGHT('N', 3),
    PAWN('P', 1),
}

data class ChessPiece(
    val type: PieceType,
    val color: Color,
)

/** A move from square [from] to square [to] (0 = a1, 7 = h1, 63 = h8), with the piece a pawn becomes on the last rank. */
data class ChessMove(
    val from: Int,
    val to: Int,
    val promotion: PieceType? = null,
)

/** The square's name, such as `e4`. */
fun squareName(square: Int): String = "${'a' + square % 8}${square / 8 + 1}"

/** The square named [name] (`e4`), or null when it names none. */
fun squareOf(name: String): Int? {
    // Anything other than exactly two characters is rejected, and uppercase such as `E4` falls
    // outside the range check and gives null.
    if (name.length != 2) return null
    val file = name[0] - 'a'
    val rank = name[1] - '1'
    // For example, `e4` gives file 4 and rank 3, so square 3 * 8 + 4 = 28, and squareName(28)
    // gives `e4` back.
    return if (file in 0..7 && rank in 0..7) rank * 8 + file else null
}
