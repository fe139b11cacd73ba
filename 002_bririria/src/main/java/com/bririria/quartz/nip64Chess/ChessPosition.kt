/*
 * Models a chess position as an immutable 64-square array indexed rank * 8 + file, so a1 is 0, h1
 * is 7 and h8 is 63, and derives everything else from it. Move generation runs in two stages:
 * pseudoLegalMoves collects every piece move and hands pawns and castling to their helpers, then
 * legalMoves plays each one and drops those after which isAttacked finds the mover's king
 * attacked. play builds the next position and updates castling rights, the en passant square and
 * the counters. san and moveOfSan translate between moves and notation by generating the legal
 * moves again.
 */
package com.bririria.quartz.nip64Chess

/**
 * A chess position: the pieces, the side to move, the castling rights left (`K`, `Q`, `k`, `q`),
 * the square a pawn may be taken en passant on, and the move counters. Positions never change:
 * [play] gives the next one. Moves follow the rules of chess (FIDE): castling, en passant,
 * promotion, and no move that leaves the mover's king in check.
 */
class ChessPosition private constructor(
    private val board: Array<ChessPiece?>,
    val sideToMove: Color,
    private val castling: String,
    val enPassant: Int?,
    val halfmoveClock: Int,
    val fullmoveNumber: Int,
) {
    /**
     * Squares count up from a1: file 0..7 is a..h and rank 0..7 is 1..8, so file 4, rank 3 is e4,
     * square 28.
     */
    fun pieceAt(
        file: Int,
        rank: Int,
    ): ChessPiece? = board[rank * 8 + file]

    fun pieceAt(square: Int): ChessPiece? = board[square]

    /** The moves the side to move may make. */
    fun legalMoves(): List<ChessMove> = pseudoLegalMoves().filter { !play(it).isAttacked(it.kingAfter(), sideToMove.opposite()) }

    /**
     * A missing king gives square -1, which isAttacked treats as unattacked, so a board without
     * the mover's king is never in check.
     */
    fun isCheck(): Boolean = isAttacked(kingSquare(sideToMove), sideToMove.opposite())

    /**
     * Checkmate and stalemate both need an empty list of legal moves; they differ only in whether
     * the king is attacked.
     */
    fun isCheckmate(): Boolean = isCheck() && legalMoves().isEmpty()

    fun isStalemate(): Boolean = !isCheck() && legalMoves().isEmpty()

    /** The legal move from [from] to [to] (square names), a pawn reaching the last rank becoming [promotion]; null when there is none. */
    fun findMove(
        from: String,
        to: String,
        promotion: PieceType = PieceType.QUEEN,
    ): ChessMove? {
        // If either square name fails to parse, the result is null and no moves are generated.
        val a = squareOf(from) ?: return null
        val b = squareOf(to) ?: return null
        // A move without promotion matches whatever [promotion] is. Of the four moves pawnMoves
        // makes for one promoting step, only the one of the asked type matches, so e7 to e8
        // defaults to the queen.
        return legalMoves().firstOrNull { it.from == a && it.to == b && (it.promotion == null || it.promotion == promotion) }
    }

    /** The legal move written [san] in Standard Algebraic Notation (check marks and annotations may be left out). */
    fun moveOfSan(san: String): ChessMove? {
        // trimSan drops trailing check, mate and annotation marks and turns zeros into the letter
        // O, so the input `0-0+` becomes `O-O`.
        val wanted = san.trimSan()
        // Each legal move is written with san and trimmed the same way, so both sides of the
        // comparison use the canonical spelling; this runs a full san for every legal move.
        return legalMoves().firstOrNull { san(it).trimSan() == wanted }
    }

    /** [move] (a legal one) in Standard Algebraic Notation, such as `Nbd7`, `exd6`, `e8=Q+`, `O-O-O#`. */
    fun san(move: ChessMove): String {
        // An empty source square gives an empty string.
        val piece = board[move.from] ?: return ""
        val text = StringBuilder()
        // A king moving two squares is castling, and the direction picks the side: e1 to g1 (4 to
        // 6) gives `O-O`.
        if (piece.type == PieceType.KING && kotlin.math.abs(move.to - move.from) == 2) {
            text.append(if (move.to > move.from) "O-O" else "O-O-O")
        } else {
            // A pawn landing on the en passant square is a capture even though that square is
            // empty.
            val capture = board[move.to] != null || (piece.type == PieceType.PAWN && move.to == enPassant)
            if (piece.type == PieceType.PAWN) {
                // Pawn captures start with the source file, as in `exd6`; a plain pawn push has no
                // prefix.
                if (capture) text.append('a' + move.from % 8)
            } else {
                text.append(piece.type.letter)
                // Rivals are the other legal moves to the same square by a piece equal to the
                // mover, such as the second knight.
                val rivals = legalMoves().filter { it.to == move.to && it.from != move.from && board[it.from] == piece }
                if (rivals.isNotEmpty()) {
                    when {
                        // The shortest prefix that tells the moves apart is used: the file if no
                        // rival shares it, otherwise the rank, otherwise the full square. Knights
                        // on b8 and f6 that both reach d7 give `Nbd7`; rooks on a1 and a5 that
                        // both reach a3 give `R1a3`.
                        rivals.none { it.from % 8 == move.from % 8 } -> text.append('a' + move.from % 8)
                        rivals.none { it.from / 8 == move.from / 8 } -> text.append('1' + move.from / 8)
                        else -> text.append(squareName(move.from))
                    }
                }
            }
            if (capture) text.append('x')
            text.append(squareName(move.to))
            move.promotion?.let { text.append('=').append(it.letter) }
        }
        // The suffix comes from the position after the move: `#` when the opponent is in check
        // with no legal move, `+` when only in check.
        val next = play(move)
        if (next.isCheck()) text.append(if (next.legalMoves().isEmpty()) '#' else '+')
        return text.toString()
    }

    /** The position after [move], which is taken as given (see [legalMoves]). */
    fun play(move: ChessMove): ChessPosition {
        // The board array is copied so that this position stays unchanged.
        val next = board.copyOf()
        // A move from an empty square returns this position unchanged.
        val piece = next[move.from] ?: return this
        val captured = next[move.to]
        next[move.from] = null
        next[move.to] = move.promotion?.let { ChessPiece(it, piece.color) } ?: piece
        // A pawn moving onto the en passant square while it is empty takes en passant, and the
        // taken pawn sits one rank behind the destination: a white pawn on e5 (36) taking on d6
        // (43) clears d5 (35).
        if (piece.type == PieceType.PAWN && move.to == enPassant && captured == null) {
            next[move.to - if (piece.color == Color.WHITE) 8 else -8] = null
        }
        if (piece.type == PieceType.KING && kotlin.math.abs(move.to - move.from) == 2) {
            // The rook lands on the square the king crossed. Kingside, it goes from the king's
            // square plus 3 to plus 1 (h1 7 to f1 5); queenside, from minus 4 to minus 1 (a1 0 to
            // d1 3).
            val (rookFrom, rookTo) = if (move.to > move.from) (move.from + 3) to (move.from + 1) else (move.from - 4) to (move.from - 1)
            next[rookTo] = next[rookFrom]
            next[rookFrom] = null
        }
        // A right survives only if the move neither starts on its king or rook square nor lands on
        // its rook square. Moving the king therefore drops both of that colour's rights, and
        // capturing a rook on its home square drops the opponent's right on that side.
        val rights =
            castling.filter { right ->
                val (king, rook) = CASTLING_SQUARES.getValue(right)
                move.from != king && move.from != rook && move.to != rook
            }
        // A two-rank pawn push, 16 squares, makes the skipped square the en passant target: e2 to
        // e4 (12 to 28) gives 20, which is e3.
        val doublePush = piece.type == PieceType.PAWN && kotlin.math.abs(move.to - move.from) == 16
        // The halfmove clock resets after any pawn move or capture, and the move number goes up
        // after black moves.
        return ChessPosition(
            next,
            sideToMove.opposite(),
            rights,
            if (doublePush) (move.from + move.to) / 2 else null,
            if (piece.type == PieceType.PAWN || captured != null) 0 else halfmoveClock + 1,
            if (sideToMove == Color.BLACK) fullmoveNumber + 1 else fullmoveNumber,
        )
    }

    /** Whether a piece of [by] attacks [square]. */
    fun isAttacked(
        square: Int,
        by: Color,
    ): Boolean {
        // Negative squares, which kingSquare gives when the king is absent, count as unattacked.
        if (square < 0) return false
        val file = square % 8
        val rank = square / 8
        fun holds(
            df: Int,
            dr: Int,
            vararg types: PieceType,
        ): Boolean {
            val f = file + df
            val r = rank + dr
            if (f !in 0..7 || r !in 0..7) return false
            val piece = board[r * 8 + f] ?: return false
            return piece.color == by && piece.type in types
        }
        // An attacking pawn stands one rank behind the square from its own side. White pawns
        // attack upward, so a white attacker sits at rank minus one.
        val pawnRank = if (by == Color.WHITE) -1 else 1
        if (holds(-1, pawnRank, PieceType.PAWN) || holds(1, pawnRank, PieceType.PAWN)) return true
        if (KNIGHT_STEPS.any { (df, dr) -> holds(df, dr, PieceType.KNIGHT) }) return true
        if (KING_STEPS.any { (df, dr) -> holds(df, dr, PieceType.KING) }) return true
        // From the square, each of the eight directions is followed until the first piece.
        // Straight lines look for a rook or queen, diagonals for a bishop or queen, and any piece
        // in the way ends that line.
        for ((df, dr) in KING_STEPS) {
            val sliders = if (df == 0 || dr == 0) arrayOf(PieceType.ROOK, PieceType.QUEEN) else arrayOf(PieceType.BISHOP, PieceType.QUEEN)
            var f = file + df
            var r = rank + dr
            while (f in 0..7 && r in 0..7) {
                val piece = board[r * 8 + f]
                if (piece != null) {
                    if (piece.color == by && piece.type in sliders) return true
                    break
                }
                f += df
                r += dr
            }
        }
        return false
    }

    /**
     * Gives -1 when [color] has no king.
     */
    private fun kingSquare(color: Color): Int = board.indexOfFirst { it?.type == PieceType.KING && it.color == color }

    /** Where the mover's king stands after this move. */
    private fun ChessMove.kingAfter(): Int = if (board[from]?.type == PieceType.KING) to else kingSquare(sideToMove)

    /**
     * These moves follow each piece's movement rules but may leave the mover's own king in check;
     * legalMoves filters them.
     */
    private fun pseudoLegalMoves(): List<ChessMove> {
        val moves = ArrayList<ChessMove>()
        for (from in 0..63) {
            val piece = board[from] ?: continue
            if (piece.color != sideToMove) continue
            val file = from % 8
            val rank = from / 8
            // target gives the square df files and dr ranks away, or null when that is off the
            // board, so no step wraps around an edge.
            fun target(
                df: Int,
                dr: Int,
            ): Int? = if (file + df in 0..7 && rank + dr in 0..7) (rank + dr) * 8 + file + df else null

            when (piece.type) {
                PieceType.PAWN -> pawnMoves(from, piece.color, moves)
                PieceType.KNIGHT, PieceType.KING -> {
                    for ((df, dr) in if (piece.type == PieceType.KNIGHT) KNIGHT_STEPS else KING_STEPS) {
                        val to = target(df, dr) ?: continue
                        // A knight or king step may go to an empty square or onto an enemy piece.
                        if (board[to]?.color != piece.color) moves.add(ChessMove(from, to))
                    }
                    if (piece.type == PieceType.KING) castlingMoves(from, moves)
                }
                else -> {
                    val steps =
                        when (piece.type) {
                            // Rooks use the four straight directions, bishops the four diagonals,
                            // and the queen all eight.
                            PieceType.ROOK -> KING_STEPS.filter { it.first == 0 || it.second == 0 }
                            PieceType.BISHOP -> KING_STEPS.filter { it.first != 0 && it.second != 0 }
                            else -> KING_STEPS
                        }
                    for ((df, dr) in steps) {
                        var distance = 1
                        while (true) {
                            // Each line grows by one square per round. An own piece stops it
                            // before that square; an enemy piece stops it after the capture is
                            // added.
                            val to = target(df * distance, dr * distance) ?: break
                            val other = board[to]
                            if (other?.color == piece.color) break
                            moves.add(ChessMove(from, to))
                            if (other != null) break
                            distance++
                        }
                    }
                }
            }
        }
        return moves
    }

    private fun pawnMoves(
        from: Int,
        color: Color,
        moves: MutableList<ChessMove>,
    ) {
        val forward = if (color == Color.WHITE) 8 else -8
        val startRank = if (color == Color.WHITE) 1 else 6
        val lastRank = if (color == Color.WHITE) 7 else 0
        fun add(to: Int) {
            // A pawn reaching the last rank gives four moves, one for each promotion piece.
            if (to / 8 == lastRank) {
                PROMOTIONS.forEach { moves.add(ChessMove(from, to, it)) }
            } else {
                moves.add(ChessMove(from, to))
            }
        }
        val one = from + forward
        if (one in 0..63 && board[one] == null) {
            add(one)
            val two = one + forward
            // The double push needs both squares empty and the pawn still on its start rank, from
            // which two squares ahead is always on the board and never a promotion.
            if (from / 8 == startRank && board[two] == null) moves.add(ChessMove(from, two))
        }
        for (side in intArrayOf(-1, 1)) {
            // Captures off the side of the board are skipped, so an h-file pawn never wraps to the
            // a-file.
            if (from % 8 + side !in 0..7) continue
            val to = one + side
            if (to !in 0..63) continue
            val other = board[to]
            // A diagonal move needs an enemy piece on the target, or the target must be the en
            // passant square.
            if ((other != null && other.color != color) || to == enPassant) add(to)
        }
    }

    /**
     * Adds castling for each remaining right whose king stands on this square and whose rook is
     * still at home.
     */
    private fun castlingMoves(
        king: Int,
        moves: MutableList<ChessMove>,
    ) {
        val enemy = sideToMove.opposite()
        for (right in castling) {
            val (home, rook) = CASTLING_SQUARES.getValue(right)
            if (home != king || board[rook] != ChessPiece(PieceType.ROOK, sideToMove)) continue
            // Every square between king and rook must be empty: f1 and g1 kingside; b1, c1 and d1
            // queenside.
            val between = if (rook > king) (king + 1 until rook) else (rook + 1 until king)
            if (between.any { board[it] != null }) continue
            val step = if (rook > king) 1 else -1
            // The king's square, the square it crosses and the square it lands on must all be
            // unattacked, so a king in check cannot castle. White kingside checks 4, 5 and 6, then
            // adds the move 4 to 6.
            if ((0..2).any { isAttacked(king + step * it, enemy) }) continue
            moves.add(ChessMove(king, king + 2 * step))
        }
    }

    /**
     * Equality compares the board, the side to move, the castling rights and the en passant
     * square, but not the move counters, so one position reached at different move numbers is
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ChessPosition && board.contentEquals(other.board) && sideToMove == other.sideToMove && castling == other.castling && enPassant == other.enPassant

    /**
     * The hash uses only the board and the side to move, which equals also compares, so equal
     * positions share a hash.
     */
    override fun hashCode(): Int = board.contentHashCode() * 31 + sideToMove.hashCode()

    companion object {
        private val KNIGHT_STEPS = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)
        private val KING_STEPS = listOf(1 to 0, 1 to 1, 0 to 1, -1 to 1, -1 to 0, -1 to -1, 0 to -1, 1 to -1)
        private val PROMOTIONS = listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT)

        /** Each castling right's king and rook squares. */
        private val CASTLING_SQUARES = mapOf('K' to (4 to 7), 'Q' to (4 to 0), 'k' to (60 to 63), 'q' to (60 to 56))

        // Piece order from the a-file to the h-file, used for both back ranks of the start
        // position.
        private val BACK_RANK = listOf(PieceType.ROOK, PieceType.KNIGHT, PieceType.BISHOP, PieceType.QUEEN, PieceType.KING, PieceType.BISHOP, PieceType.KNIGHT, PieceType.ROOK)

        private fun String.trimSan(): String = trimEnd('+', '#', '!', '?').replace('0', 'O')

        /** The position games start from. */
        val START: ChessPosition =
            ChessPosition(
                Array(64) { square ->
                    when (square / 8) {
                        0 -> ChessPiece(BACK_RANK[square % 8], Color.WHITE)
                        1 -> ChessPiece(PieceType.PAWN, Color.WHITE)
                        6 -> ChessPiece(PieceType.PAWN, Color.BLACK)
                        7 -> ChessPiece(BACK_RANK[square % 8], Color.BLACK)
                        else -> null
                    }
                },
                Color.WHITE,
                "KQkq",
                null,
                0,
                1,
            )
    }
}
