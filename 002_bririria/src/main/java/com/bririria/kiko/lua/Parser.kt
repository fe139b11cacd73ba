package com.bririria.kiko.lua

/** Recursive-descent parser producing the AST for one chunk (plus nested function defs). */
internal class Parser(
    source: String,
    private val chunkName: String = "main",
) {
    private val tokens = Lexer(source).tokenize()
    private var p = 0

    private var fs = FuncState(null, chunkName)

    private val peek: Token get() = tokens[p]

    /**
     * Lookahead past the end is clamped to the final token as well.
     */
    private fun peekAt(offset: Int): Token = tokens[(p + offset).coerceAtMost(tokens.size - 1)]

    /**
     * p stops at the last index, so reading past the end keeps returning the final token instead
     * of running off the list.
     */
    private fun next(): Token = tokens[p].also { if (p < tokens.size - 1) p++ }

    private fun check(type: T): Boolean = peek.type == type

    private fun accept(type: T): Boolean {
        if (peek.type == type) {
            next()
            return true
        }
        return false
    }

    private fun expect(
        type: T,
        what: String,
    ): Token {
        if (peek.type != type) throw error("'$what' expected near '${describe(peek)}'")
        return next()
    }

    private fun expectName(): String = expect(T.NAME, "<name>").text

    /**
     * Errors are reported at the line of the token that has not been consumed yet.
     */
    private fun error(message: String): LuaSyntaxError = LuaSyntaxError(message, peek.line)

    private fun describe(t: Token): String =
        when (t.type) {
            T.EOF -> "<eof>"
            T.NAME, T.NUMBER -> t.text
            T.STRING -> "string"
            else -> t.text.ifEmpty { t.type.name.lowercase() }
        }

    // chunk := block EOF
    fun parseChunk(): FunctionProto {
        // The main chunk always accepts varargs, so `...` is valid at top level.
        fs.isVararg = true
        val body = blockNoScope(-1)
        if (!check(T.EOF)) throw error("'<eof>' expected near '${describe(peek)}'")
        return fs.finish(body, 0)
    }

    // --- nesting guard -------------------------------------------------------------------------

    // Depth of nested blocks and expressions. It is capped at MAX_NESTING so that deeply nested
    // source fails with a clean [LuaSyntaxError] instead of overflowing the thread stack.
    private var nesting = 0

    // Parses a block in its own scope: locals declared inside are dropped at its end.
    private fun block(lineLimit: Int = -1): Block {
        // The slot mark is taken together with the local count, so slots used inside the block can
        // be reused after it.
        val mark = fs.actives.size
        val slotMark = fs.freeSlot
        val b = blockNoScope(lineLimit)
        leaveScope(mark, slotMark)
        return b
    }

    // Drops the locals declared since `mark` and frees their slots.
    private fun leaveScope(
        mark: Int,
        slotMark: Int,
    ) {
        while (fs.actives.size > mark) fs.actives.removeAt(fs.actives.size - 1)
        fs.freeSlot = slotMark
    }

    // Parses a block sequence WITHOUT opening a scope of its own. The repeat-until body uses
    // this because its locals must remain visible inside the `until` condition.
    private fun blockNoScope(lineLimit: Int): Block {
        if (++nesting > MAX_NESTING) throw error("too many nested levels")
        try {
            return blockStatements(lineLimit)
        } finally {
            nesting--
        }
    }

    private fun blockStatements(lineLimit: Int): Block {
        val stats = mutableListOf<Stat?>()
        while (!blockFollow(lineLimit)) {
            if (check(T.RETURN)) {
                stats += returnStat(lineLimit)
                // Nothing may follow `return` in its block, so the block ends here and the
                // caller's terminator check reports any extra tokens.
                break // RETURN must be the block's last statement
            }
            stats += statement()
        }
        // Empty `;` statements come back as null and are dropped here.
        return Block(stats.filterNotNull().toTypedArray())
    }

    // Runs `body` one nesting level deeper, failing once the nesting cap is exceeded. See [nesting].
    private inline fun <R> nested(body: () -> R): R {
        if (++nesting > MAX_NESTING) throw error("too many nested levels")
        try {
            return body()
        } finally {
            nesting--
        }
    }

    private fun blockFollow(lineLimit: Int): Boolean =
        when (peek.type) {
            T.EOF, T.ELSE, T.ELSEIF, T.END, T.UNTIL -> true
            else -> {
                // In a one-line short form the block ends at the first token on another line.
                lineLimit >= 0 && peek.line != lineLimit
            }
        }

    // --- statements ----------------------------------------------------------------------------

    private fun statement(): Stat? {
        val line = peek.line
        return when (peek.type) {
            T.SEMI -> {
                next() // empty statement
                null
            }
            T.IF -> ifStat()
            T.WHILE -> whileStat()
            T.DO -> {
                next()
                val body = block()
                expect(T.END, "end")
                DoStat(line, body)
            }
            T.FOR -> forStat()
            T.REPEAT -> repeatStat()
            T.FUNCTION -> functionStat()
            T.LOCAL -> {
                next()
                if (accept(T.FUNCTION)) localFunction(line) else localStat(line)
            }
            T.DBCOLON -> {
                next()
                val name = expectName()
                expect(T.DBCOLON, "::")
                LabelStat(line, name)
            }
            T.BREAK -> {
                next()
                BreakStat(line)
            }
            T.GOTO -> {
                next()
                GotoStat(line, expectName())
            }
            // REPL sugar: `? expr, ...` at statement start, normalized to `print(...)` with the
            // expressions on the same line as arguments.
            T.QUESTION -> {
                next()
                val args =
                    if (peek.line == line && !blockFollow(line)) {
                        exprList()
                    } else {
                        emptyArray()
                    }
                CallStat(line, CallExpr(GlobalExpr("print"), args))
            }
            else -> exprStat()
        }
    }

    // retstat := RETURN [explist] [';']
    private fun returnStat(lineLimit: Int): Stat {
        val line = next().line // eat RETURN
        val values =
            if (blockFollow(lineLimit) || check(T.SEMI) || (lineLimit >= 0 && peek.line != line)) {
                emptyArray()
            } else {
                exprList()
            }
        accept(T.SEMI)
        return ReturnStat(line, values)
    }

    // Detects the one-line short form of `if`/`while` (`if (cond) stat`): the condition is a
    // parenthesized group whose closing `)` is followed, on the same line, by a token that is
    // neither the keyword nor something that continues the expression.
    private fun isShortForm(keyword: T): Boolean {
        if (!check(T.LPAREN)) return false
        var depth = 0
        var i = p
        while (true) {
            val t = tokens[i]
            when (t.type) {
                // An unbalanced `(` is not treated as short form, so the block-form path reports
                // the error.
                T.EOF -> return false
                T.LPAREN -> depth++
                T.RPAREN ->
                    if (--depth == 0) {
                        val close = tokens[i]
                        val after = tokens[(i + 1).coerceAtMost(tokens.size - 1)]
                        // `if (x) print(x)` is short form: `print` follows `)` on the same line.
                        // `if (a) + b then` is not, because `+` continues the condition. `if (x)
                        // then` is not either, because the keyword follows.
                        if (after.type != keyword && after.type != T.DO && after.line == close.line && after.type != T.EOF) {
                            return after.type !in CONTINUES_EXPRESSION
                        }
                        return false
                    }
                else -> {}
            }
            i++
        }
    }

    companion object {
        private val UNARY_OPS: Set<T> =
            setOf(
                T.NOT,
                T.MINUS,
                T.HASH,
                T.TILDE,
                T.AT,
                T.PERCENT,
                T.DOLLAR,
            )

        // --- expression precedence ------------------------------------------------------------------
        // Binary operators with their (left, right) binding priorities; `..` and `^` are
        // right-associative.
        private val BINARY_PRIORITY: Map<T, Pair<Int, Int>> =
            mapOf(
                T.OR to (1 to 1),
                T.AND to (2 to 2),
                T.LT to (3 to 3),
                T.GT to (3 to 3),
                T.LE to (3 to 3),
                T.GE to (3 to 3),
                T.NE to (3 to 3),
                T.EQ to (3 to 3),
                T.PIPE to (4 to 4),
                T.XOR to (5 to 5),
                T.TILDE to (5 to 5),
                T.AMP to (6 to 6),
                T.SHL to (7 to 7),
                T.SHR to (7 to 7),
                T.LSHR to (7 to 7),
                T.ROTL to (7 to 7),
                T.ROTR to (7 to 7),
                T.CONCAT to (9 to 8),
                T.PLUS to (10 to 10),
                T.MINUS to (10 to 10),
                T.STAR to (11 to 11),
                T.SLASH to (11 to 11),
                T.BACKSLASH to (11 to 11),
                T.PERCENT to (11 to 11),
                T.CARET to (14 to 13),
            )

        // Tokens that continue an expression after a closing `)`: the binary operators plus
        // indexing, method and call suffixes. Used by the short-form lookahead.
        private val CONTINUES_EXPRESSION: Set<T> =
            BINARY_PRIORITY.keys +
                setOf(
                    T.DOT,
                    T.LBRACKET,
                    T.COLON,
                    T.LPAREN,
                    T.STRING,
                    T.LBRACE,
                )

        /**
         * Above every binary operator except `^` (14/13).
         */
        private const val UNARY_PRIORITY = 12

        // Upper bound on explicit parser nesting (see the `nesting` comment above).
        private const val MAX_NESTING = 200
    }

    // --- if / while / for / repeat -------------------------------------------------------------

    // ifstat := IF cond (THEN | DO) block {ELSEIF cond (THEN | DO) block} [ELSE block] END
    private fun ifStat(): Stat {
        val line = next().line // eat IF
        if (isShortForm(T.THEN)) {
            // `if (cond) stat` — the body and an optional `else` run to the end of the line the
            // condition ended on. No 'end'.
            val cond = expr()
            // The condition consumed at least its parenthesized group, so p - 1 is the closing `)`
            // token and `limit` is that token's line.
            val limit = tokens[p - 1].line // line of the token the expression ended on
            val body = block(limit)
            val elseBlock =
                if (check(T.ELSE) && peek.line == limit) {
                    next()
                    block(limit)
                } else {
                    null
                }
            // Mirror the block form's arity (conds/blocks single-element).
            return IfStat(line, arrayOf(cond), arrayOf(body), elseBlock)
        }
        val conds = mutableListOf<Expr>()
        val blocks = mutableListOf<Block>()
        conds += expr()
        // `do` is accepted where `then` is expected.
        expectThen()
        blocks += block()
        var elseBlock: Block? = null
        while (true) {
            if (accept(T.ELSEIF)) {
                conds += expr()
                expectThen()
                blocks += block()
            } else if (accept(T.ELSE)) {
                elseBlock = block()
                expect(T.END, "end")
                break
            } else {
                expect(T.END, "end")
                break
            }
        }
        return IfStat(line, conds.toTypedArray(), blocks.toTypedArray(), elseBlock)
    }

    // Accepts `do` in place of `then`.
    private fun expectThen() {
        if (!accept(T.DO)) expect(T.THEN, "then")
    }

    private fun whileStat(): Stat {
        val line = next().line // eat WHILE
        if (isShortForm(T.DO)) {
            // `while (cond) stat` — the body runs to the end of the condition's line. No 'end'.
            val cond = expr()
            return WhileStat(line, cond, block(tokens[p - 1].line))
        }
        val cond = expr()
        expect(T.DO, "do")
        val body = block()
        expect(T.END, "end")
        return WhileStat(line, cond, body)
    }

    private fun repeatStat(): Stat {
        val line = next().line // eat REPEAT
        val mark = fs.actives.size
        val slotMark = fs.freeSlot
        // The scope is closed by hand after `until` is parsed, so the body's locals stay visible
        // in the condition.
        val body = blockNoScope(-1) // no inner scope: `until` sees the body's locals
        expect(T.UNTIL, "until")
        val cond = expr()
        leaveScope(mark, slotMark)
        return RepeatStat(line, body, cond)
    }

    private fun forStat(): Stat {
        val line = next().line // eat FOR
        val firstName = expectName()
        // The marks are taken before the loop variables are declared, so leaveScope drops them
        // along with the body's locals.
        val mark = fs.actives.size
        val slotMark = fs.freeSlot
        if (accept(T.ASSIGN)) {
            // Numeric for: for name = exp , exp [, exp] DO block END
            val start = expr()
            expect(T.COMMA, ",")
            val limit = expr()
            val step = if (accept(T.COMMA)) expr() else null
            expect(T.DO, "do")
            // The loop variable is declared after start, limit and step are parsed, so those
            // expressions cannot see it.
            val v = fs.declare(firstName)
            val body = block()
            expect(T.END, "end")
            leaveScope(mark, slotMark)
            return NumForStat(line, v, start, limit, step, body)
        }
        // Generic for: for namelist IN explist DO block END
        val names = mutableListOf(firstName)
        while (accept(T.COMMA)) names += expectName()
        expect(T.IN, "in")
        val exprs = exprList()
        expect(T.DO, "do")
        // The control variables are declared after the explist is parsed, so the iterator
        // expressions cannot see them.
        val vars = names.map { fs.declare(it) }.toTypedArray()
        val body = block()
        expect(T.END, "end")
        leaveScope(mark, slotMark)
        return GenForStat(line, vars, exprs, body)
    }

    // --- function definitions / local / expression statements ----------------------------------

    // FUNCTION funcname body ; funcname -> Name {'.' Name} [':' Name]
    private fun functionStat(): Stat {
        val line = next().line // eat FUNCTION
        var name = expectName()
        var target: Expr = singleVar(name)
        var isMethod = false
        while (check(T.DOT) || check(T.COLON)) {
            // `function a.b:c()` gives target a["b"]["c"] with name "c" and an implicit `self`
            // parameter. The loop ends at `:`, so `a:b.c` fails when `(` is expected.
            isMethod = next().type == T.COLON
            val field = expectName()
            name = field
            target = IndexExpr(target, ConstExpr(field))
            if (isMethod) break // method is the last part
        }
        val func = functionBody(isMethod, name, line)
        return AssignStat(line, arrayOf(target), arrayOf(func))
    }

    // local function Name ...
    private fun localFunction(line: Int): Stat {
        val name = expectName()
        // The local is declared before the body is parsed, unlike `local x = ...`, so the function
        // can call itself by name.
        val v = fs.declare(name) // visible inside its own body (recursion)
        return LocalFunctionStat(line, v, functionBody(false, name, line))
    }

    // local namelist [= explist] — no <const>/<close> attributes
    private fun localStat(line: Int): Stat {
        val names = mutableListOf(expectName())
        while (accept(T.COMMA)) names += expectName()
        val exprs = if (accept(T.ASSIGN)) exprList() else emptyArray()
        // The locals are declared after the explist is parsed, so it cannot see them.
        val locals = names.map { fs.declare(it) }.toTypedArray()
        return LocalStat(line, locals, exprs)
    }

    // stat -> func | assignment, where an expression statement must be a call.
    private fun exprStat(): Stat {
        val line = peek.line
        val e = suffixedExpr()
        if (check(T.ASSIGN) || check(T.COMMA)) {
            val targets = mutableListOf(e)
            while (accept(T.COMMA)) targets += suffixedExpr()
            expect(T.ASSIGN, "=")
            val exprs = exprList()
            // Assignability is checked only after the whole statement is parsed, and the error is
            // reported at the statement's first line.
            for (t in targets) if (t !is Assignable) throw LuaSyntaxError("cannot assign to this expression", line)
            return AssignStat(line, targets.toTypedArray(), exprs)
        }
        if (check(T.COMPOUND)) {
            // COMPOUND tokens carry their binary operator. The right side is parsed as a whole
            // expression, so `x *= a + b` becomes `x = x * (a + b)`.
            val op = next().op!! // the binary operator of the compound assignment
            if (e !is Assignable) throw LuaSyntaxError("cannot assign to this expression", line)
            // v op= e  is desugared to  v = v op (e), reusing the target expression as the read.
            // An indexed target's table or key that is worked out (a call, arithmetic) is first held
            // in a hidden local, so it runs once; names and constants are read where they stand.
            fun plain(x: Expr): Boolean = x is ConstExpr || x is LocalExpr || x is UpvalExpr || x is GlobalExpr || (x is IndexExpr && plain(x.obj) && plain(x.key))
            if (e !is IndexExpr || plain(e)) return AssignStat(line, arrayOf(e), arrayOf(makeBinary(op, e, expr())))
            val parts = arrayOf(e.obj, e.key).filterNot(::plain)
            val held = parts.map { fs.declare(if (it === e.obj) "(table)" else "(key)") }
            val target = IndexExpr(if (plain(e.obj)) e.obj else LocalExpr(held.first()), if (plain(e.key)) e.key else LocalExpr(held.last()))
            val assign = AssignStat(line, arrayOf(target), arrayOf(makeBinary(op, target, expr())))
            fs.actives.removeAll(held.toSet())
            fs.freeSlot -= held.size
            return DoStat(line, Block(arrayOf(LocalStat(line, held.toTypedArray(), parts.toTypedArray()), assign)))
        }
        // Any suffixed expression that is not an assignment must be a call. Something like `a.b`
        // alone is rejected here.
        if (e !is CallExpr && e !is MethodCallExpr) {
            throw LuaSyntaxError("syntax error near '${describe(peek)}'", line)
        }
        return CallStat(line, e)
    }

    // body -> '(' parlist ')' block END ; parlist -> [ namelist [',' '...'] | '...' ]
    private fun functionBody(
        isMethod: Boolean,
        name: String,
        line: Int,
    ): FunctionExpr {
        val child = FuncState(fs, name)
        // Names in the body resolve against the child state. The parent is put back afterwards, so
        // code after `end` resolves in the enclosing function again.
        fs = child
        if (isMethod) child.params += child.declare("self") // implicit first parameter
        expect(T.LPAREN, "(")
        if (!check(T.RPAREN)) {
            do {
                if (accept(T.DOTS)) {
                    // `...` must be the last parameter: the loop stops here and `)` is expected
                    // next.
                    child.isVararg = true
                    break
                }
                val pname = expectName()
                child.params += child.declare(pname)
            } while (accept(T.COMMA))
        }
        expect(T.RPAREN, ")")
        val body = block()
        expect(T.END, "end")
        fs = child.parent!!
        return FunctionExpr(child.finish(body, line))
    }

    // --- expressions ---------------------------------------------------------------------------

    private fun exprList(): Array<Expr> {
        val list = mutableListOf(expr())
        while (accept(T.COMMA)) list += expr()
        return list.toTypedArray()
    }

    private fun expr(): Expr = subExpr(0)

    // subexpr (precedence climbing): UNARY_PRIORITY = 12. `^` and `..` are right-assoc.
    private fun subExpr(limit: Int): Expr =
        nested { // guard against pathologically deep operator/unary chains
            var e: Expr =
                if (peek.type in UNARY_OPS) {
                    val op = next().type
                    // The operand is parsed at priority 12, so `-x ^ 2` is -(x ^ 2) because `^`
                    // binds at 14, while `-a + b` is (-a) + b because `+` binds at 10.
                    val operand = subExpr(UNARY_PRIORITY)
                    // Fold unary minus on an integer constant into a negative constant.
                    val folded = (operand as? ConstExpr)?.value
                    // Only a bare integer constant folds: `-3` becomes ConstExpr(-3), but `-2 ^ 2`
                    // keeps UnExpr because its operand is a BinExpr.
                    if (op == T.MINUS && folded is Int) ConstExpr(-folded) else UnExpr(op, operand)
                } else {
                    simpleExpr()
                }
            while (true) {
                val pr = BINARY_PRIORITY[peek.type]
                // Precedence climbing: an operator is taken only while its left priority beats
                // `limit`, and its right side is parsed with the right priority. For `a - b - c`
                // (10,10) the inner call stops at the second `-` since 10 <= 10, giving (a - b) -
                // c. For `a .. b .. c` (9,8) the inner call runs with limit 8 and takes the second
                // `..` since 9 > 8, giving a .. (b .. c).
                if (pr == null || pr.first <= limit) break
                val op = next().type
                val right = subExpr(pr.second)
                e = makeBinary(op, e, right)
            }
            e
        }

    private fun makeBinary(
        op: T,
        a: Expr,
        b: Expr,
    ): Expr =
        when (op) {
            T.AND -> AndExpr(a, b)
            T.OR -> OrExpr(a, b)
            else -> BinExpr(op, a, b)
        }

    private fun simpleExpr(): Expr =
        when (peek.type) {
            T.NUMBER -> {
                val t = next()
                ConstExpr(t.number)
            }
            T.STRING -> {
                val t = next()
                ConstExpr(t.text)
            }
            T.NIL -> {
                next()
                ConstExpr(null)
            }
            T.TRUE -> {
                next()
                ConstExpr(true)
            }
            T.FALSE -> {
                next()
                ConstExpr(false)
            }
            T.DOTS -> {
                next()
                // Only the current function's own flag counts, so a non-vararg function nested in
                // a vararg one cannot use `...`.
                if (!fs.isVararg) throw error("cannot use '...' outside a vararg function")
                VarargExpr()
            }
            T.FUNCTION -> {
                val line = next().line
                functionBody(false, "anonymous", line)
            }
            T.LBRACE -> table()
            // REPL sugar: `? expr, ...` as an expression, normalized to `print(...)` with the
            // expressions on the same line as arguments.
            T.QUESTION -> {
                val line = next().line
                val args =
                    if (peek.line == line && !blockFollow(line)) {
                        exprList()
                    } else {
                        emptyArray()
                    }
                CallExpr(GlobalExpr("print"), args)
            }
            else -> suffixedExpr()
        }

    // primaryexp -> Name | '(' expr ')'
    private fun primaryExpr(): Expr =
        when (peek.type) {
            T.NAME -> singleVar(peek.text).also { next() }
            T.LPAREN -> {
                next()
                val e = expr()
                expect(T.RPAREN, ")")
                // Wrapping a multi-value expression (a call or `...`) cuts it to one value.
                // Single-value expressions are left unwrapped.
                if (e.isMulti) ParenExpr(e) else e // adjust to one value
            }
            else -> throw error("unexpected symbol near '${describe(peek)}'")
        }

    // suffixedexp -> primaryexp { '.' Name | '[' key ']' | ':' Name funcargs | funcargs }
    private fun suffixedExpr(): Expr {
        var e = primaryExpr()
        while (true) {
            e =
                when (peek.type) {
                    T.DOT -> {
                        next()
                        IndexExpr(e, ConstExpr(expectName()))
                    }
                    T.LBRACKET -> {
                        next()
                        val k = expr()
                        expect(T.RBRACKET, "]")
                        IndexExpr(e, k)
                    }
                    T.COLON -> {
                        next()
                        val name = expectName()
                        MethodCallExpr(e, name, callArgs())
                    }
                    // `f"str"` and `f{...}` are calls with a single string or table argument, like
                    // `f(...)`.
                    T.STRING, T.LPAREN, T.LBRACE -> CallExpr(e, callArgs())
                    else -> return e
                }
        }
    }

    // funcargs -> '(' [explist] ')' | constructor | LiteralString
    private fun callArgs(): Array<Expr> =
        when (peek.type) {
            T.STRING -> arrayOf(ConstExpr(next().text))
            T.LBRACE -> arrayOf(table())
            T.LPAREN -> {
                next()
                when {
                    accept(T.RPAREN) -> emptyArray()
                    else -> {
                        val args = exprList()
                        expect(T.RPAREN, ")")
                        args
                    }
                }
            }
            else -> throw error("function arguments expected")
        }

    // constructor -> '{' { field sep } '}' ; sep -> ',' | ';'
    private fun table(): Expr {
        expect(T.LBRACE, "{")
        val items = mutableListOf<TableItem>()
        while (!check(T.RBRACE)) {
            when {
                check(T.LBRACKET) -> {
                    next()
                    val k = expr()
                    expect(T.RBRACKET, "]")
                    expect(T.ASSIGN, "=")
                    items += TableItem(k, expr())
                }
                // One token of lookahead separates `{x = 1}` (a named key) from `{x}` or `{x ==
                // 1}` (positional values).
                check(T.NAME) && peekAt(1).type == T.ASSIGN -> {
                    val k = next().text
                    next()
                    items += TableItem(ConstExpr(k), expr())
                }
                else -> items += TableItem(null, expr())
            }
            // Without a separator the constructor must close. With one, the loop checks for `}`
            // again, so a trailing `,` or `;` is allowed.
            if (!accept(T.COMMA) && !accept(T.SEMI)) break
        }
        expect(T.RBRACE, "}")
        return TableExpr(items.toTypedArray())
    }

    // --- name resolution: locals & upvalues in the enclosing functions, else globals via _ENV ----

    private fun singleVar(name: String): Expr {
        // Locals and upvalues always win. Only free names go through `_ENV` or the globals.
        resolve(name)?.let { return it }
        // A name that is neither a local nor an upvalue is `_ENV[name]` when `_ENV` is in scope,
        // otherwise a global (or the globals table for `_ENV` itself).
        val env = resolve("_ENV")
        if (env != null) return IndexExpr(env, ConstExpr(name))
        return if (name == "_ENV") GlobalsExpr() else GlobalExpr(name)
    }

    private fun resolve(name: String): Expr? {
        // The current function's locals are searched before upvalues from enclosing functions.
        fs.findLocal(name)?.let { return LocalExpr(it) }
        fs.findUpval(name)?.let { return UpvalExpr(it, name) }
        return null
    }
}
