package com.bririria.kiko.lua

/** Parenthesized expression `(e)`: forces single-value (adjusts multis to exactly one). */
class ParenExpr(val inner: Expr) : Expr() {
    /**
     * Delegating only eval keeps just the first value of a multi-valued inner expression.
     */
    override suspend fun eval(f: Frame): Any? = inner.eval(f)
}
