/*
 * Converts between PGN text and PgnGame, which holds tag pairs, SAN moves and a result string.
 * read separates tag lines from movetext, removes comments and variations, and splits the rest
 * into SAN tokens. write puts the roster tags first and wraps numbered movetext. positions replays
 * the SAN list through ChessPosition to get the board after each move.
 */
package com.bririria.quartz.nip64Chess

/**
 * A game in Portable Game Notation: its tag pairs (`White`, `Black`, `Result`, ...), its moves in
 * SAN, and its result (`1-0`, `0-1`, `1/2-1/2` or `*` while unfinished).
 */
class PgnGame(
    val tags: Map<String, String>,
    val moves: List<String>,
    val result: String = tags["Result"] ?: "*",
) {
    /** The positions from [ChessPosition.START] through each move; stops at the first move that is not legal. */
    fun positions(): List<ChessPosition> {
        val positions = arrayListOf(ChessPosition.START)
        for (san in moves) {
            // An unreadable or illegal move ends the replay, so the list may hold fewer than
            // moves.size plus one positions.
            val move = positions.last().moveOfSan(san) ?: break
            positions.add(positions.last().play(move))
        }
        return positions
    }
}

/** Reads and writes PGN (the export format: the seven-tag roster first, movetext wrapped at 80 columns). */
object Pgn {
    private val RESULTS = setOf("1-0", "0-1", "1/2-1/2", "*")
    private val ROSTER = listOf("Event", "Site", "Date", "Round", "White", "Black", "Result")
    /**
     * Captures the tag name and the quoted value; backslash-escaped characters are allowed inside
     * the quotes.
     */
    private val TAG = Regex("""\[\s*(\w+)\s+"((?:[^"\\]|\\.)*)"\s*]""")

    /** The first game in [text]. Comments, variations, move numbers and annotation glyphs are skipped. */
    fun read(text: String): PgnGame {
        val tags = LinkedHashMap<String, String>()
        val movetext = StringBuilder()
        for (line in text.lines()) {
            val trimmed = line.trim()
            // Bracket lines count as tags only until movetext has started.
            if (trimmed.startsWith("[") && movetext.isBlank()) {
                // Escaped quotes and backslashes in the value are unescaped.
                TAG.find(trimmed)?.let { tags[it.groupValues[1]] = it.groupValues[2].replace("\\\"", "\"").replace("\\\\", "\\") }
            } else if (!trimmed.startsWith("%")) {
                // Text after `;` is a comment to the end of the line and is dropped; lines that
                // start with `%` are skipped entirely.
                movetext.append(line.substringBefore(';')).append(' ')
            }
        }
        val plain = StringBuilder()
        var depth = 0
        var inComment = false
        for (c in movetext) {
            // Brace comments are removed, and text inside parentheses, nested or not, is dropped
            // while depth is above zero.
            when {
                inComment -> if (c == '}') inComment = false
                c == '{' -> inComment = true
                c == '(' -> depth++
                c == ')' -> depth--
                depth == 0 -> plain.append(c)
            }
        }
        val moves = ArrayList<String>()
        var result = tags["Result"] ?: "*"
        for (token in plain.split(Regex("\\s+"))) {
            // A leading move number with one or more dots is removed, so `12.e4` gives `e4` and
            // `12...Nf6` gives `Nf6`. In `1-0` the digit is not followed by a dot, so it stays a
            // result.
            val word = token.replace(Regex("^\\d+\\.+"), "")
            when {
                word.isEmpty() || word.startsWith("$") -> {}
                // The first result token ends the movetext and overrides the Result tag.
                word in RESULTS -> {
                    result = word
                    break
                }
                else -> moves.add(word)
            }
        }
        return PgnGame(tags, moves, result)
    }

    /** [game] as PGN text. */
    fun write(game: PgnGame): String {
        val tags = LinkedHashMap<String, String>()
        // The seven roster tags come first, with missing ones written as `?`. Result always
        // follows game.result, even when the tags say otherwise.
        ROSTER.forEach { tags[it] = game.tags[it] ?: if (it == "Result") game.result else "?" }
        tags["Result"] = game.result
        // The remaining tags follow in their original order.
        game.tags.forEach { (name, value) -> if (name !in tags) tags[name] = value }
        val text = StringBuilder()
        tags.forEach { (name, value) -> text.append("[$name \"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\"]\n") }
        text.append('\n')
        // Each even ply gets a move number token before it, and the result closes the list.
        val tokens = game.moves.flatMapIndexed { ply, san -> if (ply % 2 == 0) listOf("${ply / 2 + 1}.", san) else listOf(san) } + game.result
        var column = 0
        tokens.forEach { token ->
            if (column > 0 && column + 1 + token.length > 80) {
                text.append('\n')
                column = 0
            } else if (column > 0) {
                text.append(' ')
                column++
            }
            text.append(token)
            column += token.length
        }
        return text.append('\n').toString()
    }
}
