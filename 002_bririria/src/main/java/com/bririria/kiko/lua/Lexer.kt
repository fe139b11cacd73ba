/*
 * Scans the source left to right with one index and a line counter, appending tokens to out; the
 * index is never reset, so tokenize is for a single run. Each pass skips blanks and comments, then
 * picks a scanner from the next character: number, name or keyword, quoted string, long-bracket
 * string, or operator. A token records the line where it starts. A malformed number, string or
 * symbol throws a LuaSyntaxError with the current line.
 */
package com.bririria.kiko.lua

/** Splits a chunk's source into [Token]s, ending with [T.EOF]. */
internal class Lexer(private val src: String) {
    private var i = 0
    private var line = 1
    private val out = ArrayList<Token>()

    fun tokenize(): List<Token> {
        while (true) {
            skipSpaceAndComments()
            if (i >= src.length) break
            val c = src[i]
            when {
                // A dot starts a number only when a digit follows, so .5 is a number and a lone
                // dot goes to operator().
                c.isDigit() || (c == '.' && src.getOrNull(i + 1)?.isDigit() == true) -> number()
                // Any char at or above 0x80 can start or continue a name.
                c == '_' || c.isLetter() || c.code >= 0x80 -> name()
                c == '"' || c == '\'' -> quoted(c)
                c == '[' && longBracketLevel() >= 0 -> {
                    // The start line is saved because longBracket moves line past the string's
                    // newlines.
                    val l = line
                    out += Token(T.STRING, l, longBracket(longBracketLevel()))
                }
                else -> operator()
            }
        }
        // The EOF token always comes last and carries the line reached at the end of the source.
        out += Token(T.EOF, line)
        return out
    }

    /**
     * Builds the error without throwing it, so each call site writes throw error(...).
     */
    private fun error(message: String): LuaSyntaxError = LuaSyntaxError(message, line)

    private fun skipSpaceAndComments() {
        while (i < src.length) {
            val c = src[i]
            when {
                c == '\n' -> { line++; i++ }
                c.isWhitespace() -> i++
                src.startsWith("--", i) || src.startsWith("//", i) -> {
                    // Both -- and // start a line comment. Only -- followed directly by a long
                    // bracket opens a block comment that can span lines.
                    i += 2
                    if (src.startsWith("--", i - 2) && src.getOrNull(i) == '[' && longBracketLevel() >= 0) {
                        longBracket(longBracketLevel())
                    } else {
                        while (i < src.length && src[i] != '\n') i++
                    }
                }
                else -> return
            }
        }
    }

    /** The level of a long bracket `[==[` at [i], or -1 when there is none. */
    private fun longBracketLevel(): Int {
        // Counts '=' after the '[' at i. "[==[" gives 2, "[[" gives 0 and "[=x" gives -1, so a
        // lone [ stays an operator.
        var j = i + 1
        while (j < src.length && src[j] == '=') j++
        return if (j < src.length && src[j] == '[') j - i - 1 else -1
    }

    private fun longBracket(level: Int): String {
        // Skips the opening bracket, which is level + 2 characters long.
        i += level + 2
        // A newline right after the opening bracket is not part of the string.
        if (src.getOrNull(i) == '\n') { line++; i++ }
        val close = "]" + "=".repeat(level) + "]"
        // The first closing bracket of the same level ends the string, and no escapes are
        // processed inside.
        val end = src.indexOf(close, i)
        if (end < 0) throw error("unfinished long string")
        val s = src.substring(i, end)
        // Counting the string's newlines keeps later tokens on the right line.
        line += s.count { it == '\n' }
        i = end + close.length
        return s
    }

    private fun number() {
        val start = i
        // The 0x or 0b prefix is taken whole. Letters, digits and dots are then gathered and
        // Fix.parse judges the text, so 12ab fails as a malformed number instead of splitting into
        // two tokens.
        if (src.startsWith("0x", i, true) || src.startsWith("0b", i, true)) i += 2
        while (i < src.length && (src[i].isLetterOrDigit() || src[i] == '.')) {
            // `1..2` is a concatenation, not a number
            if (src[i] == '.' && src.getOrNull(i + 1) == '.') break
            i++
        }
        val text = src.substring(start, i)
        val n = Fix.parse(text) ?: throw error("malformed number near '$text'")
        // The token keeps both the source text and its 16.16 value.
        out += Token(T.NUMBER, line, text, n)
    }

    private fun name() {
        val start = i
        while (i < src.length && (src[i] == '_' || src[i].isLetterOrDigit() || src[i].code >= 0x80)) i++
        val text = src.substring(start, i)
        // A word listed in KEYWORDS gets its keyword type; any other word is a NAME.
        out += Token(KEYWORDS[text] ?: T.NAME, line, text)
    }

    private fun quoted(q: Char) {
        val l = line
        i++
        val sb = StringBuilder()
        while (true) {
            // A raw newline inside quotes is an error; only a backslash-newline continues the
            // string.
            if (i >= src.length || src[i] == '\n') throw error("unfinished string")
            val c = src[i++]
            if (c == q) break
            if (c != '\\') { sb.append(c); continue }
            if (i >= src.length) throw error("unfinished string")
            // Letter escapes give control chars, and backslash-newline keeps a newline and counts
            // it. \z skips all following whitespace, including newlines. Any other escaped char,
            // such as a quote or a backslash, stands for itself.
            when (val e = src[i++]) {
                'n' -> sb.append('\n')
                't' -> sb.append('\t')
                'r' -> sb.append('\r')
                'a' -> sb.append('\u0007')
                'b' -> sb.append('\b')
                'f' -> sb.append('\u000C')
                'v' -> sb.append('\u000B')
                '\n' -> { line++; sb.append('\n') }
                'x' -> {
                    // \x takes exactly the next two characters, which must be hex.
                    val hex = src.substring(i, minOf(i + 2, src.length))
                    sb.append((hex.toIntOrNull(16) ?: throw error("hexadecimal digit expected")).toChar())
                    i += 2
                }
                'z' -> while (i < src.length && src[i].isWhitespace()) { if (src[i] == '\n') line++; i++ }
                in '0'..'9' -> {
                    // A decimal escape reads up to three digits in all, so \0651 gives char 65
                    // followed by '1'.
                    var n = e - '0'
                    var k = 0
                    while (k < 2 && i < src.length && src[i].isDigit()) { n = n * 10 + (src[i++] - '0'); k++ }
                    sb.append(n.toChar())
                }
                else -> sb.append(e)
            }
        }
        out += Token(T.STRING, l, sb.toString())
    }

    private fun operator() {
        // Takes the first entry that matches, so the table's order decides between operators that
        // share a start.
        for ((text, type, op) in OPERATORS) {
            if (src.startsWith(text, i)) {
                i += text.length
                // A compound assignment carries the operator it applies in op: += gives COMPOUND
                // with PLUS. Other operator tokens carry null.
                out += Token(type, line, text, 0, op)
                return
            }
        }
        // A character that starts no operator is reported on its own.
        throw error("unexpected symbol near '${src[i]}'")
    }

    /**
     * Both ~= and != become NE. Every compound form maps to the same T as its plain operator.
     */
    private companion object {
        /**
         * Only these exact lowercase words are keywords; name() makes every other word a NAME.
         */
        val KEYWORDS = mapOf(
            "and" to T.AND, "break" to T.BREAK, "do" to T.DO, "else" to T.ELSE, "elseif" to T.ELSEIF,
            "end" to T.END, "false" to T.FALSE, "for" to T.FOR, "function" to T.FUNCTION, "goto" to T.GOTO,
            "if" to T.IF, "in" to T.IN, "local" to T.LOCAL, "nil" to T.NIL, "not" to T.NOT, "or" to T.OR,
            "repeat" to T.REPEAT, "return" to T.RETURN, "then" to T.THEN, "true" to T.TRUE,
            "until" to T.UNTIL, "while" to T.WHILE,
        )

        // Longest first, so `>>>=` wins over `>>>`, `>>=`, `>>` and `>`.
        val OPERATORS: List<Triple<String, T, T?>> = listOf(
            Triple(">>>=", T.COMPOUND, T.LSHR), Triple("<<>=", T.COMPOUND, T.ROTL), Triple(">><=", T.COMPOUND, T.ROTR),
            Triple("...", T.DOTS, null), Triple("..=", T.COMPOUND, T.CONCAT), Triple("^^=", T.COMPOUND, T.XOR),
            Triple(">>>", T.LSHR, null), Triple("<<>", T.ROTL, null), Triple(">><", T.ROTR, null),
            Triple("<<=", T.COMPOUND, T.SHL), Triple(">>=", T.COMPOUND, T.SHR),
            Triple("..", T.CONCAT, null), Triple("==", T.EQ, null), Triple("~=", T.NE, null), Triple("!=", T.NE, null),
            Triple("<=", T.LE, null), Triple(">=", T.GE, null), Triple("<<", T.SHL, null), Triple(">>", T.SHR, null),
            Triple("^^", T.XOR, null), Triple("::", T.DBCOLON, null),
            Triple("+=", T.COMPOUND, T.PLUS), Triple("-=", T.COMPOUND, T.MINUS), Triple("*=", T.COMPOUND, T.STAR),
            Triple("/=", T.COMPOUND, T.SLASH), Triple("\\=", T.COMPOUND, T.BACKSLASH), Triple("%=", T.COMPOUND, T.PERCENT),
            Triple("^=", T.COMPOUND, T.CARET), Triple("|=", T.COMPOUND, T.PIPE), Triple("&=", T.COMPOUND, T.AMP),
            Triple("+", T.PLUS, null), Triple("-", T.MINUS, null), Triple("*", T.STAR, null), Triple("/", T.SLASH, null),
            Triple("\\", T.BACKSLASH, null), Triple("%", T.PERCENT, null), Triple("^", T.CARET, null),
            Triple("#", T.HASH, null), Triple("&", T.AMP, null), Triple("~", T.TILDE, null), Triple("|", T.PIPE, null),
            Triple("<", T.LT, null), Triple(">", T.GT, null), Triple("=", T.ASSIGN, null),
            Triple("(", T.LPAREN, null), Triple(")", T.RPAREN, null), Triple("{", T.LBRACE, null), Triple("}", T.RBRACE, null),
            Triple("[", T.LBRACKET, null), Triple("]", T.RBRACKET, null), Triple(";", T.SEMI, null),
            Triple(":", T.COLON, null), Triple(",", T.COMMA, null), Triple(".", T.DOT, null),
            Triple("@", T.AT, null), Triple("$", T.DOLLAR, null), Triple("?", T.QUESTION, null),
        )
    }
}
